/*
 * Encrypts and decrypts strings with an AES-GCM key held in the Android Keystore under a fixed
 * alias, and creates the key the first time it is needed. Outputs are Base64 without line breaks,
 * and failures come back inside a Result instead of being thrown.
 */
package ink.sandu.rili

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object MemberTokenCipher {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "shuizurili_member_token_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    /**
     * The cipher generates a random IV because the key requires randomized encryption. That IV is
     * returned as the second string and must be stored with the ciphertext.
     */
    fun encrypt(value: String): Result<Pair<String, String>> = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, secretKey())
        }
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(encrypted, Base64.NO_WRAP) to
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
    }

    /**
     * This needs the IV that encrypt returned for this ciphertext. A wrong IV, key or altered data
     * fails the GCM check and gives a failed Result.
     */
    fun decrypt(value: String, iv: String): Result<String> = runCatching {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            )
        }
        String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        // An existing key under the alias is reused, so ciphertexts from earlier runs can still be
        // decrypted.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            generateKey()
        }
    }
}

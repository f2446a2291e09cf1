// A stand-in for the device's keystore: Robolectric has no "AndroidKeyStore" provider, so this one
// keeps AES keys in memory for the life of the JVM, enough for MemberTokenCipher to run unchanged.
package ink.sandu.rili.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private val keys = ConcurrentHashMap<String, SecretKey>()

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider("AndroidKeyStore", "1.0", "in-memory keystore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
            })
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * The real AndroidKeyStore throws UnsupportedOperationException from store and rejects a
         * non-null stream in load; this stub silently ignores both.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 256

        // The spec is an android.security.keystore.KeyGenParameterSpec from the test's own class
        // loader, so it is read by reflection rather than by type.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val type = params.javaClass
            alias = type.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (type.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }
        /**
         * The real AndroidKeyStore key generator refuses to initialise without a
         * KeyGenParameterSpec; this stub accepts no spec, or a bare key size.
         */
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        /**
         * The spec's purposes, block modes, paddings and randomized-encryption rule are not kept,
         * so this key works with any AES mode, unlike a real keystore key, which enforces them.
         * getEncoded here also returns the raw bytes, where a real keystore key returns null.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}

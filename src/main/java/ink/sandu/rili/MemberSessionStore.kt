/*
 * Keeps the member login session in one private preference file. It stores the token, encrypted
 * through MemberTokenCipher, along with the user profile fields. It also holds one-shot values for
 * a pending QQ login code, a pending QQ error and a request to open the member center. Each take
 * method reads its value and then removes it, so every pending value is handed out once. save and
 * updateUser rewrite the token together with the profile, and clear wipes every key in the file.
 */
package ink.sandu.rili

import android.content.Context
import android.content.SharedPreferences
import ink.sandu.rili.data.MemberUser

object MemberSessionStore {
    private const val PREFS = "member_session"

    /**
     * This is the older plain-text token key; token() moves it into the encrypted keys the first
     * time it finds it.
     */
    private const val LEGACY_TOKEN = "token"
    private const val ENCRYPTED_TOKEN = "token_encrypted"
    private const val TOKEN_IV = "token_iv"

    fun token(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).run {
            val encrypted = getString(ENCRYPTED_TOKEN, "") ?: ""
            val iv = getString(TOKEN_IV, "") ?: ""
            if (encrypted.isNotBlank() && iv.isNotBlank()) {
                // If decryption fails, both encrypted keys are removed and an empty string is
                // returned. Later reads then fall through to the legacy branch.
                MemberTokenCipher.decrypt(encrypted, iv).getOrElse {
                    edit().remove(ENCRYPTED_TOKEN).remove(TOKEN_IV).apply()
                    ""
                }
            } else {
                val legacy = getString(LEGACY_TOKEN, "").orEmpty()
                // saveToken writes the encrypted form and removes the plain key. If encryption
                // fails, it throws out of token().
                if (legacy.isNotBlank()) saveToken(this, legacy)
                legacy
            }
        }

    fun user(context: Context): MemberUser? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored user id of zero or less means there is no signed-in user, and a missing id
        // reads as 0.
        if (prefs.getInt("user_id", 0) <= 0) return null
        return MemberUser(
            id = prefs.getInt("user_id", 0),
            displayId = prefs.getInt("display_id", 0),
            username = prefs.getString("username", "") ?: "",
            nickname = prefs.getString("nickname", "") ?: "",
            avatarUrl = prefs.getString("avatar_url", "") ?: "",
            loginType = prefs.getString("login_type", "") ?: ""
        )
    }

    fun save(context: Context, token: String, user: MemberUser) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        saveToken(prefs, token)
        prefs.edit()
            .putInt("user_id", user.id)
            .putInt("display_id", user.displayId)
            .putString("username", user.username)
            .putString("nickname", user.nickname)
            .putString("avatar_url", user.avatarUrl)
            .putString("login_type", user.loginType)
            .apply()
    }

    fun updateUser(context: Context, user: MemberUser) {
        // Reads the current token and encrypts it again, so only the profile changes. A blank
        // token is stored encrypted as an empty string.
        save(context, token(context), user)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun takePendingQqCode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = prefs.getString("pending_qq_code", "").orEmpty()
        prefs.edit().remove("pending_qq_code").apply()
        return code
    }

    /**
     * Storing a code clears any pending error, and savePendingQqError does the reverse, so at most
     * one of the two is pending. Both methods also set the open-member-center flag.
     */
    fun savePendingQqCode(context: Context, code: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("pending_qq_code", code)
            .remove("pending_qq_error")
            .putBoolean("open_member_center", true)
            .apply()
    }

    fun takePendingQqError(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val error = prefs.getString("pending_qq_error", "").orEmpty()
        prefs.edit().remove("pending_qq_error").apply()
        return error
    }

    fun savePendingQqError(context: Context, message: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("pending_qq_error", message)
            .remove("pending_qq_code")
            .putBoolean("open_member_center", true)
            .apply()
    }

    fun takeOpenMemberCenter(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val open = prefs.getBoolean("open_member_center", false)
        prefs.edit().remove("open_member_center").apply()
        return open
    }

    private fun saveToken(prefs: SharedPreferences, token: String) {
        // If encryption fails, this throws IllegalStateException and nothing is written, rather
        // than falling back to plain storage.
        val (encrypted, iv) = MemberTokenCipher.encrypt(token).getOrElse { failure ->
            throw IllegalStateException("无法安全保存会员登录状态", failure)
        }
        prefs.edit()
            .putString(ENCRYPTED_TOKEN, encrypted)
            .putString(TOKEN_IV, iv)
            .remove(LEGACY_TOKEN)
            .apply()
    }
}

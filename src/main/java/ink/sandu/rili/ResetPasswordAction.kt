/*
 * Runs a password reset and writes the outcome back into shared screen state. The request reads
 * the current field values and is sent on the IO dispatcher. On success, every password and code
 * field is cleared and the mode returns to login with a notice. On failure, only the error message
 * is set.
 */
package ink.sandu.rili

import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResetPasswordAction(private val repository: AppRepository, private val username: MutableState<String>, private val resetCode: MutableState<String>, private val newPassword: MutableState<String>, private val password: MutableState<String>, private val newPasswordConfirm: MutableState<String>, private val notice: MutableState<String>, private val mode: MutableState<String>, private val error: MutableState<String>, private val busy: MutableState<Boolean>) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                ResetPasswordRequest(repository, username, resetCode, newPassword).invoke()
            }
        }.onSuccess { response ->
            password.value = ""
            // The login password field is cleared along with the reset inputs, so no old password
            // stays on the login screen.
            newPassword.value = ""
            newPasswordConfirm.value = ""
            resetCode.value = ""
            // A blank server message falls back to the built-in notice text.
            notice.value = response.message.ifBlank { "密码已重置，请使用新密码登录" }
            mode.value = "login"
        }.onFailure { exception ->
            error.value = exception.message ?: "密码重置失败，请稍后重试"
        }
        // Runs after both branches, so busy is cleared whether the reset succeeded or failed.
        busy.value = false
    }
}

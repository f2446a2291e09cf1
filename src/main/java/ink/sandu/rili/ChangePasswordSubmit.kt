/*
 * Sends a password change on the IO dispatcher and then writes the result back into the caller's
 * Compose state holders. On success, the three password fields are cleared, a notice is shown and
 * mode switches to the account view. An expired session instead wipes the stored session, the
 * token and the user, and returns to login. Any other failure only sets the error text.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.MemberUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changePasswordSubmit(
    repository: AppRepository,
    token: MutableState<String>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    newPasswordConfirm: MutableState<String>,
    activeSessions: MutableIntState,
    notice: MutableState<String>,
    mode: MutableState<String>,
    context: Context,
    user: MutableState<MemberUser?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            repository.changeMemberPassword(token.value, currentPassword.value, newPassword.value)
        }
    }.onSuccess { response ->
        currentPassword.value = ""
        newPassword.value = ""
        newPasswordConfirm.value = ""
        // The count becomes one rather than zero because the member stays signed in here.
        activeSessions.intValue = 1
        // A blank server message falls back to the default success text.
        notice.value = response.message.ifBlank { "密码修改成功" }
        mode.value = "account"
    }.onFailure { t ->
        // An expired session signs the member out and returns to the login form.
        if (t is MemberSessionExpiredException) {
            MemberSessionStore.clear(context)
            token.value = ""
            user.value = null
            activeSessions.intValue = 0
            mode.value = "login"
            error.value = t.message ?: "登录已过期，请重新登录"
        } else {
            error.value = t.message ?: "密码修改失败，请稍后重试"
        }
    }
    // This runs on every outcome, so the caller sets busy to true before calling.
    busy.value = false
}

/*
 * Asks the repository, on the IO dispatcher, to sign out the other sessions for the current token,
 * then writes the outcome into Compose state holders passed in by the caller. On success it
 * updates the session count and notice; an expired session wipes the stored and in-memory login
 * and switches to the login form; other failures only set the error. Both branches close the
 * confirm dialog.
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

internal suspend fun logoutOtherSessions(
    repository: AppRepository,
    token: MutableState<String>,
    activeSessions: MutableIntState,
    notice: MutableState<String>,
    showLogoutOthersConfirm: MutableState<Boolean>,
    context: Context,
    user: MutableState<MemberUser?>,
    mode: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            repository.logoutOtherMemberSessions(token.value)
        }
    }.onSuccess {
        // A reported count of zero or less is shown as 1, so 0 becomes 1.
        activeSessions.intValue = it.activeSessions.coerceAtLeast(1)
        notice.value = it.message.ifBlank { "其他设备已退出登录" }
        showLogoutOthersConfirm.value = false
    }.onFailure {
        showLogoutOthersConfirm.value = false
        if (it is MemberSessionExpiredException) {
            // The stored session is no longer valid: drop it and return to the login form
            MemberSessionStore.clear(context)
            token.value = ""
            user.value = null
            activeSessions.intValue = 0
            mode.value = "login"
            error.value = it.message ?: "登录已过期，请重新登录"
        } else {
            error.value = it.message ?: "操作失败，请稍后重试"
        }
    }
    // runCatching catches every failure, so busy is cleared after either outcome.
    busy.value = false
}

/*
 * Runs an avatar upload on the IO dispatcher and maps the outcome onto Compose state: success
 * refreshes the saved and shown user, an expired session signs out to login mode, and other
 * failures set the error text.
 */
package ink.sandu.rili

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.MemberUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleAvatarUpload(
    context: Context,
    uri: Uri,
    repository: AppRepository,
    tokenState: MutableState<String>,
    userState: MutableState<MemberUser?>,
    activeSessionsState: MutableIntState,
    noticeState: MutableState<String>,
    modeState: MutableState<String>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    runCatching {
        // Reading the image and sending the request both block, so they leave the caller's thread;
        // the state writes below run back on the caller's context.
        withContext(Dispatchers.IO) {
            uploadAvatar(
                context = context,
                uri = uri,
                repository = repository,
                tokenState = tokenState
            )
        }
    }.onSuccess { response ->
        response.user?.let { user ->
            MemberSessionStore.updateUser(context, user)
            userState.value = user
        }
        // At least 1 is shown after a success, so a reported count of 0 becomes 1.
        activeSessionsState.intValue = response.activeSessions.coerceAtLeast(1)
        noticeState.value = response.message.ifBlank { "头像已更新" }
    }.onFailure { throwable ->
        if (throwable is MemberSessionExpiredException) {
            MemberSessionStore.clear(context)
            tokenState.value = ""
            userState.value = null
            activeSessionsState.intValue = 0
            modeState.value = "login"
            errorState.value = throwable.message ?: "登录已过期，请重新登录"
        } else {
            errorState.value = throwable.message ?: "头像上传失败，请稍后重试"
        }
    }
    // Cleared after either outcome.
    busyState.value = false
}

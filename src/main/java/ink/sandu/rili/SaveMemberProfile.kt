/*
 * Saves an edited nickname on the IO dispatcher and copies the result into Compose state owned by
 * the caller. A success updates the stored and shown user, the session count and the notice, then
 * switches the mode to account. An expired session wipes the stored session and resets state to
 * login. busy is cleared either way.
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

internal suspend fun saveMemberProfile(
    repository: AppRepository,
    token: MutableState<String>,
    editNickname: MutableState<String>,
    context: Context,
    user: MutableState<MemberUser?>,
    activeSessions: MutableIntState,
    notice: MutableState<String>,
    mode: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // The nickname is trimmed first, so leading or trailing spaces are never sent.
            repository.updateMemberProfile(
                token.value,
                editNickname.value.trim(),
            )
        }
    }.onSuccess { response ->
        response.user?.let {
            MemberSessionStore.updateUser(context, it)
            user.value = it
        }
        // A reported count of 0 or below is stored as 1.
        activeSessions.intValue = response.activeSessions.coerceAtLeast(1)
        // A blank server message falls back to the built-in success text.
        notice.value = response.message.ifBlank { "会员资料已更新" }
        mode.value = "account"
    }.onFailure { exception ->
        when (exception) {
            is MemberSessionExpiredException -> {
                MemberSessionStore.clear(context)
                token.value = ""
                user.value = null
                // Zeroed here, unlike the success path, which never stores less than 1.
                activeSessions.intValue = 0
                mode.value = "login"
                error.value = exception.message ?: "登录已过期，请重新登录"
            }
            else -> error.value = exception.message ?: "会员资料更新失败，请稍后重试"
        }
    }
    busy.value = false
}

/*
 * Reloads the member's submission list on the IO dispatcher and writes the outcome into Compose
 * state owned by the caller. A success replaces the stored list. An expired session clears the
 * stored session, empties the token and user, and switches the mode to login. Any other failure
 * only sets the error text.
 */
package ink.sandu.rili

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.MemberUser
import ink.sandu.rili.data.MySubmissionsResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSubmissions(
    repository: AppRepository,
    token: MutableState<String>,
    submissions: MutableState<MySubmissionsResponse?>,
    context: Context,
    user: MutableState<MemberUser?>,
    mode: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            loadMySubmissions(repository, token)
        }
    }.onSuccess { response ->
        submissions.value = response
    }.onFailure { exception ->
        when (exception) {
            is MemberSessionExpiredException -> {
                MemberSessionStore.clear(context)
                token.value = ""
                user.value = null
                mode.value = "login"
                error.value = exception.message ?: "登录已过期，请重新登录"
            }
            else -> error.value = exception.message ?: "提交记录加载失败"
        }
    }
    // This runs after both outcomes; on failure the previous submissions value is left in place.
    busy.value = false
}

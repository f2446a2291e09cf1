/*
 * Submits an account deletion request on the IO dispatcher and updates shared session and screen
 * state from the result. Success signs the user out, resets the deletion inputs and returns to
 * login with a notice. An expired session also signs out, while other failures only set an error.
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

internal class SubmitDeletionRequest(private val repository: AppRepository, private val token: MutableState<String>, private val currentPassword: MutableState<String>, private val context: Context, private val user: MutableState<MemberUser?>, private val activeSessions: MutableIntState, private val deletionAgreement: MutableState<Boolean>, private val notice: MutableState<String>, private val mode: MutableState<String>, private val error: MutableState<String>, private val busy: MutableState<Boolean>) {
    suspend operator fun invoke() {
        runCatching {
            withContext(Dispatchers.IO) {
                deleteAccountCall(repository, token, currentPassword)
            }
        }.onSuccess { response ->
            MemberSessionStore.clear(context)
            token.value = ""
            user.value = null
            activeSessions.intValue = 0
            currentPassword.value = ""
            deletionAgreement.value = false
            notice.value = response.message.ifBlank { "注销申请已提交，7 天内重新登录可撤销" }
            mode.value = "login"
        }.onFailure { exception ->
            if (exception is MemberSessionExpiredException) {
                MemberSessionStore.clear(context)
                token.value = ""
                user.value = null
                activeSessions.intValue = 0
                mode.value = "login"
                error.value = exception.message ?: "登录已过期，请重新登录"
            } else {
                // Other failures leave the session and inputs intact, so the request can be
                // retried.
                error.value = exception.message ?: "注销申请提交失败，请稍后重试"
            }
        }
        // Runs after every branch, so busy is reset once the call has finished.
        busy.value = false
    }
}

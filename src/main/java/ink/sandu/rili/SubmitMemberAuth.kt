/*
 * Registers or logs in a member on the IO dispatcher and passes the repository result to saveAuth,
 * along with the same state holders, to store the session. A failure only sets the error, so the
 * form fields stay as typed. busy is cleared after either outcome.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitMemberAuth(
    repository: AppRepository,
    metadata: SubmissionDeviceMetadata,
    mode: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
    context: Context,
    onAuthenticated: () -> Unit,
    error: MutableState<String>,
    token: MutableState<String>,
    user: MutableState<MemberUser?>,
    activeSessions: MutableIntState,
    notice: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // Any mode other than "register", including an empty one, takes the login path.
            if (mode.value == "register") {
                // Username and nickname are trimmed but the password is sent as typed, so " bob "
                // becomes "bob" while spaces around a password are kept.
                repository.registerMember(
                    username.value.trim(),
                    password.value,
                    nickname.value.trim(),
                    metadata.installId,
                )
            } else {
                repository.loginMember(
                    username.value.trim(),
                    password.value,
                    metadata.installId,
                )
            }
        }
    }.onSuccess {
        saveAuth(
            context,
            onAuthenticated,
            error,
            token,
            user,
            activeSessions,
            mode,
            notice,
            it,
        )
    }.onFailure {
        // An exception without a message falls back to a fixed default text.
        error.value = it.message ?: "操作失败，请稍后重试"
    }
    busy.value = false
}

/*
 * Sends a password reset through the repository, using the values held in the given state fields
 * at call time.
 */
package ink.sandu.rili

import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberAuthResponse

internal class ResetPasswordRequest(
    private val repository: AppRepository,
    private val username: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val newPassword: MutableState<String>
) {
    /**
     * Only the username is trimmed; the reset code and new password are passed exactly as typed.
     */
    suspend operator fun invoke(): MemberAuthResponse = repository.resetMemberPassword(
        username.value.trim(),
        resetCode.value,
        newPassword.value
    )
}

/*
 * Reads the token and entered password from their state holders and returns the repository's
 * account-deletion response, without switching dispatcher or changing state.
 */
package ink.sandu.rili

import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberAuthResponse

internal suspend fun deleteAccountCall(
    repository: AppRepository,
    token: MutableState<String>,
    currentPassword: MutableState<String>
): MemberAuthResponse =
    repository.deleteMemberAccount(token.value, currentPassword.value)

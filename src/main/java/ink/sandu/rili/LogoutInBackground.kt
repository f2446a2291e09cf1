/*
 * Logs a member out through the repository on the IO dispatcher and discards any failure, so
 * callers never see an exception.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AppRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutInBackground(
    repository: AppRepository,
    logoutToken: String,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            repository.logoutMember(logoutToken)
        }
    }
}

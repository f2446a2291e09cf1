/*
 * Asks the repository for update info, passing the build's version code and an auth token.
 */
package ink.sandu.rili

import ink.sandu.rili.data.UpdateResponse

internal suspend fun refreshUpdate(model: MainViewModel): UpdateResponse {
    return model.repository.loadUpdate(BuildConfig.VERSION_CODE, model.updateAuthTokenProvider())
}

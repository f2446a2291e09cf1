package ink.sandu.rili

import ink.sandu.rili.data.UpdateResponse

internal class UpdateLoader(
    private val model: MainViewModel
) {
    /**
     * The token provider is called on every invoke.
     */
    suspend operator fun invoke(): UpdateResponse = model.repository.loadUpdate(
        versionCode = BuildConfig.VERSION_CODE,
        authToken = model.updateAuthTokenProvider()
    )
}

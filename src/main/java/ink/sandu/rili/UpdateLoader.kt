package ink.sandu.rili

import ink.sandu.rili.data.UpdateResponse

internal class UpdateLoader(
    private val model: MainViewModel
) {
    /**
     * versionCode is fixed at 49; the token provider is called on every invoke.
     */
    suspend operator fun invoke(): UpdateResponse = model.repository.loadUpdate(
        versionCode = 49,
        authToken = model.updateAuthTokenProvider()
    )
}

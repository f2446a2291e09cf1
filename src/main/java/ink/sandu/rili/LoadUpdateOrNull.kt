/*
 * Queries update info with this build's version code and a provider-supplied token; failures give
 * null.
 */
package ink.sandu.rili

internal fun loadUpdateOrNull(model: MainViewModel) = runCatching {
    model.repository.loadUpdate(
        BuildConfig.VERSION_CODE,
        model.updateAuthTokenProvider(),
    )
}.getOrNull()

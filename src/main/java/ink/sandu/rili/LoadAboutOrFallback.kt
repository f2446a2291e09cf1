/*
 * Loads about data from the repository, substituting fallbackAboutResponse() whenever the load
 * throws.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AboutResponse

internal fun loadAboutOrFallback(
    model: MainViewModel,
): AboutResponse {
    return runCatching {
        model.repository.loadAbout()
    }.getOrElse {
        fallbackAboutResponse()
    }
}

/*
 * Loads zeday results with the fixed arguments "jiehun", 30 and false, falling back to
 * fallbackZedayResponse() on failure.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ZedayResponse

internal fun loadZedayOrFallback(
    model: MainViewModel,
): ZedayResponse {
    return runCatching {
        model.repository.loadZeday(
            "jiehun",
            30,
            false,
        )
    }.getOrElse { fallbackZedayResponse() }
}

/*
 * Converts the home response's today date with the fixed mode "solar_to_shui"; any thrown error
 * yields a fallback built from today.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ConvertResponse
import ink.sandu.rili.data.HomeResponse

internal fun loadConvertOrFallback(
    model: MainViewModel,
    response: HomeResponse,
): ConvertResponse {
    return runCatching { model.repository.loadConvertBySolar(response.today.date, "solar_to_shui") }
        .getOrElse { fallbackConvertResponse(response.today) }
}

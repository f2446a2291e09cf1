/*
 * Loads weather for the home response's today date, yielding null instead of throwing.
 */
package ink.sandu.rili

import ink.sandu.rili.data.HomeResponse

internal fun loadWeatherOrNull(
    model: MainViewModel,
    response: HomeResponse,
) = runCatching { model.repository.loadWeather(response.today.date) }.getOrNull()

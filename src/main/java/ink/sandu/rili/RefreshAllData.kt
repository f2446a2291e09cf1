/*
 * Refreshes the date-dependent data for a given home response. Weather, calendar and conversion
 * load concurrently on the IO dispatcher in the caller's scope. Zeday, about and update are not
 * reloaded here but copied from the model's current state.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AboutResponse
import ink.sandu.rili.data.CalendarResponse
import ink.sandu.rili.data.ConvertResponse
import ink.sandu.rili.data.HomeResponse
import ink.sandu.rili.data.UpdateResponse
import ink.sandu.rili.data.WeatherResponse
import ink.sandu.rili.data.ZedayResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun refreshAllData(
    scope: CoroutineScope,
    model: MainViewModel,
    home: HomeResponse,
): Sextuple<
        WeatherResponse?,
        CalendarResponse,
        ConvertResponse,
        ZedayResponse?,
        AboutResponse?,
        UpdateResponse?,
        > {
    // All three jobs start before any await, so the total wait is roughly the slowest load, not
    // the sum.
    val deferredWeather = scope.async(Dispatchers.IO) { loadWeatherOrNull(model, home) }
    val deferredCalendar = scope.async(Dispatchers.IO) { loadCalendarOrFallback(model, home) }
    val deferredConvert = scope.async(Dispatchers.IO) { loadConvertOrFallback(model, home) }

    // The loaders turn repository exceptions into null or fallbacks, so these awaits receive
    // values rather than those exceptions.
    return Sextuple(
        deferredWeather.await(),
        deferredCalendar.await(),
        deferredConvert.await(),
        model.state.zeday,
        model.state.about,
        model.state.update,
    )
}

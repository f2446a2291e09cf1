/*
 * Fetches the calendar month of the home response's today date, or a fallback built from that
 * today when the fetch throws.
 */
package ink.sandu.rili

import ink.sandu.rili.data.CalendarResponse
import ink.sandu.rili.data.HomeResponse

internal fun loadCalendarOrFallback(
    model: MainViewModel,
    response: HomeResponse,
): CalendarResponse {
    return runCatching {
        model.repository.loadCalendar(response.today.year, response.today.month)
    }.getOrElse { fallbackCalendarResponse(response.today) }
}

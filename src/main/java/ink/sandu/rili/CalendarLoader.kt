/*
 * Loads calendar data for one year and month through the view model's repository.
 */
package ink.sandu.rili

import ink.sandu.rili.data.CalendarResponse

internal class CalendarLoader(
    private val model: MainViewModel,
    private val year: Int,
    private val month: Int
) {
    suspend operator fun invoke(): CalendarResponse = model.repository.loadCalendar(year, month)
}

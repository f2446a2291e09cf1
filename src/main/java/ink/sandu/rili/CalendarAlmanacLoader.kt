/*
 * Fetches the almanac for one date and a day range from the view model's repository, which may
 * return null.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ZedayAlmanac

internal class CalendarAlmanacLoader(
    private val model: MainViewModel,
    private val date: String,
    private val rangeDays: Int
) {
    suspend operator fun invoke(): ZedayAlmanac? = model.repository.loadAlmanacForDate(date, rangeDays)
}

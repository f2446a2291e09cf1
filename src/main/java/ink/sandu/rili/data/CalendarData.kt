/*
 * Serializable month record with year, month, firstWeek, length and DayInfo list, all defaulting
 * when absent.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarData(
    val year: Int = 0,
    val month: Int = 0,
    val firstWeek: Int = 0,
    val length: Int = 0,
    val days: List<DayInfo> = emptyList()
)

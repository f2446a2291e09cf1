/*
 * Holds one decoded calendar reply; every property has a default, so JSON lacking that key still
 * decodes.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key selected_day fills selectedDay; other keys match property names.
 */
@Serializable
data class CalendarResponse(
    val ok: Boolean = false,
    val action: String = "",
    val calendar: CalendarData = CalendarData(),
    @SerialName("selected_day") val selectedDay: DayInfo = DayInfo(),
    val today: String = "",
    val navigation: CalendarNav = CalendarNav(),
)

/*
 * Serializable previous and next year-month pairs; snake_case keys map to the fields, and any
 * absent key decodes as zero.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarNav(
    @SerialName("prev_year")
    val prevYear: Int = 0,
    @SerialName("prev_month")
    val prevMonth: Int = 0,
    @SerialName("next_year")
    val nextYear: Int = 0,
    @SerialName("next_month")
    val nextMonth: Int = 0
)

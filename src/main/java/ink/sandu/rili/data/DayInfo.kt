/*
 * Holds one calendar day as an immutable record that kotlinx.serialization can encode, with
 * Gregorian date fields, lunar fields, ganzhi strings, a nested almanac, and solar term and
 * festival labels.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys, and DayInfo() builds
 * an empty value with zeros, empty strings and false flags.
 */
@Serializable
data class DayInfo(
    val date: String = "",
    val year: Int = 0,
    val month: Int = 0,
    val day: Int = 0,
    val week: String = "",
    val weekIndex: Int = 0,
    val lunarYear: Int = 0,
    val lunarMonth: Int = 0,
    val lunarDay: Int = 0,
    val isLeap: Boolean = false,
    val lunarMonthText: String = "",
    val lunarDayText: String = "",
    val lunarText: String = "",
    val waterMonth: String = "",
    val waterDay: Int = 0,
    val waterText: String = "",
    val yearGanzhi: String = "",
    val monthGanzhi: String = "",
    val dayGanzhi: String = "",
    val animal: String = "",
    val market: String = "",
    val almanac: ZedayAlmanac = ZedayAlmanac(),
    val solarTerm: String = "",
    val festival: String = "",
    val isToday: Boolean = false,
)

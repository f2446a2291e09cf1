package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/** 当日时辰吉凶：宜用与忌用的时辰及一句总结。 */
@Serializable
data class ZedayTiming(
    val good: List<ZedayTimeSlot> = emptyList(),
    val bad: List<ZedayTimeSlot> = emptyList(),
    val summary: String = "",
)

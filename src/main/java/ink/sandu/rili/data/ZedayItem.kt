package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/**
 * 择日评分结果
 */
@Serializable
data class ZedayItem(
    val bucket: String = "",
    val date: String = "",
    val score: Int = 0,
    val level: String = "",
    val calendar: ZedayCalendarInfo = ZedayCalendarInfo(),
    val almanac: ZedayAlmanac = ZedayAlmanac(),
    val reasons: ZedayReasons = ZedayReasons(),
    val timing: ZedayTiming = ZedayTiming(),
    val conclusion: String = ""
)

package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 万年历 · 基础信息
 *
 * 缺省字段以空字符串为默认值。
 */
@Serializable
data class ZedayCalendarInfo(
    @SerialName("solar_text")  val solarText: String = "",
    val week: String = "",
    @SerialName("lunar_text")  val lunarText: String = "",
    @SerialName("water_text")  val waterText: String = "",
    @SerialName("day_ganzhi")  val dayGanzhi: String = "",
    val animal: String = "",
    val market: String = "",
    @SerialName("solar_term")  val solarTerm: String = ""
)

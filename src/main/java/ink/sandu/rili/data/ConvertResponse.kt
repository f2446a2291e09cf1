package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 公历<->农历换算响应 */
@Serializable
data class ConvertResponse(
    val ok: Boolean = false,
    val action: String = "",
    val mode: String = "",
    @SerialName("solar_input") val solarInput: String = "",
    @SerialName("solar_result") val solarResult: DayInfo = DayInfo(),
    @SerialName("lunar_input") val lunarInput: LunarInput = LunarInput(),
    @SerialName("lunar_result") val lunarResult: DayInfo? = null,
    @SerialName("mode_cards") val modeCards: List<ModeCard> = emptyList(),
)

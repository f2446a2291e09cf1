package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 择吉响应。
 *
 * 下划线命名的字段用 @SerialName 显式映射（activity_options → activityOptions 等）。
 */
@Serializable
data class ZedayResponse(
    val ok: Boolean = false,
    val action: String = "",
    @SerialName("activity_options") val activityOptions: List<ZedayOption> = emptyList(),
    @SerialName("range_options") val rangeOptions: List<ZedayRangeOption> = emptyList(),
    @SerialName("hour_options") val hourOptions: List<ZedayHourOption> = emptyList(),
    val query: ZedayQuery = ZedayQuery(),
    val summary: ZedaySummary = ZedaySummary(),
    val recommended: List<ZedayItem> = emptyList(),
    val avoid: List<ZedayItem> = emptyList(),
    val notes: List<String> = emptyList(),
    val validation: List<String> = emptyList()
)

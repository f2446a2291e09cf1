package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 查询条件。 */
@Serializable
data class ZedayQuery(
    val activity: String = "jiehun",
    @SerialName("activity_label") val activityLabel: String = "结婚",
    @SerialName("range_days") val rangeDays: Int = 90,
    @SerialName("strong_only") val strongOnly: Boolean = false,
)

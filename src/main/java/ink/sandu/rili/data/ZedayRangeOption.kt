package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/** 可选的查询范围。 */
@Serializable
data class ZedayRangeOption(
    val value: Int = 0,
    val label: String = "",
)

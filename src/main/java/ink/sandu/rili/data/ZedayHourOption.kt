package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/** 时辰选项：值与显示标签。 */
@Serializable
data class ZedayHourOption(
    val value: String = "",
    val label: String = "",
)

package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/** 选项：值与显示标签。 */
@Serializable
data class ZedayOption(
    val value: String = "",
    val label: String = "",
)

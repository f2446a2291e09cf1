/*
 * Serializable good and bad string lists plus a conflict string.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
data class ZedayReasons(
    val good: List<String> = emptyList(),
    val bad: List<String> = emptyList(),
    val conflict: String = ""
)

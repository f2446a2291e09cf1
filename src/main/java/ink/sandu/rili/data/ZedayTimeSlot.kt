/*
 * Models one record read from JSON; only labelText maps a snake_case key.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class ZedayTimeSlot(
    val label: String = "",
    val branch: String = "",
    val score: Int = 0,
    @SerialName("label_text")
    val labelText: String = "",
    val reason: String = "",
    val type: String = ""
)

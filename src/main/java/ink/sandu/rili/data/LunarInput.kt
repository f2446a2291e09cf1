/*
 * Carries a year, month, day and an isLeap flag, read from the is_leap key.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their defaults, zero or false.
 */
@Serializable
data class LunarInput(
    val year: Int = 0,
    val month: Int = 0,
    val day: Int = 0,
    @SerialName("is_leap")
    val isLeap: Boolean = false
)

/*
 * Serializable mode card whose absent JSON keys decode as empty strings.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

@Serializable
data class ModeCard(
    val mode: String = "",
    val title: String = "",
    val summary: String = ""
)

/*
 * Serializable key and label pair describing one feedback type option.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackTypeOption(
    val key: String = "",
    val label: String = "",
)

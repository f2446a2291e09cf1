/*
 * Serializable category record, where defaults let missing id, name or slug fields still decode.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

@Serializable
internal data class SubmissionCategory(
    val id: Int = 0,
    val name: String = "",
    val slug: String = ""
)

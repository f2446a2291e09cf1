/*
 * Holds one article record for kotlinx.serialization, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to zero, empty strings or an
 * empty list.
 */
@Serializable
data class ArticleItem(
    val id: Int = 0,
    val title: String = "",
    val summary: String = "",
    @SerialName("content_html") val contentHtml: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    val category: String = "",
    val badges: List<String> = emptyList(),
    @SerialName("published_at") val publishedAt: String = "",
    val url: String = "",
)

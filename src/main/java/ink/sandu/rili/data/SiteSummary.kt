/*
 * Serializable summary of a site: name, subtitle, description, URL, icon and splash image links.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to empty strings.
 */
@Serializable
data class SiteSummary(
    val name: String = "",
    val subtitle: String = "",
    val description: String = "",
    val url: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("splash_image_url") val splashImageUrl: String = "",
)

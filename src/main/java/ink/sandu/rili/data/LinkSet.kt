/*
 * Holds five URL strings that kotlinx.serialization maps from snake_case keys such as weather_url
 * to camelCase properties.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any of these keys still decodes.
 */
@Serializable
data class LinkSet(
    @SerialName("weather_url")
    val weatherUrl: String = "",
    @SerialName("calendar_url")
    val calendarUrl: String = "",
    @SerialName("convert_url")
    val convertUrl: String = "",
    @SerialName("about_url")
    val aboutUrl: String = "",
    @SerialName("update_url")
    val updateUrl: String = ""
)

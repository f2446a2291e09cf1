/*
 * Serializable member record; SerialName maps snake_case JSON keys to properties, and defaults let
 * absent keys decode as 0 or empty strings.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberUser(
    val id: Int = 0,
    @SerialName("display_id") val displayId: Int = 0,
    val username: String = "",
    val nickname: String = "",
    @SerialName("avatar_url") val avatarUrl: String = "",
    @SerialName("login_type") val loginType: String = ""
)

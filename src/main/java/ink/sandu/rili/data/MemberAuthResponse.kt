/*
 * Carries the decoded result of a member authentication request as one serializable value.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys still decode, and the two count fields read snake_case names.
 */
@Serializable
data class MemberAuthResponse(
    val ok: Boolean = false,
    val action: String = "",
    val message: String = "",
    val token: String = "",
    val url: String = "",
    val user: MemberUser? = null,
    @SerialName("active_sessions") val activeSessions: Int = 0,
    @SerialName("revoked_count") val revokedCount: Int = 0,
)

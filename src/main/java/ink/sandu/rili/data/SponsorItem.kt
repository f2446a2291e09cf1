/*
 * Holds one sponsor entry as three serializable text fields.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode entries that lack any of these keys.
 */
@Serializable
data class SponsorItem(
    val name: String = "",
    val amount: String = "",
    val remark: String = ""
)

/*
 * Serializable record of a group's title, join link, QR image link and steps.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty defaults.
 */
@Serializable
data class QqGroupInfo(
    val title: String = "",
    @SerialName("join_url") val joinUrl: String = "",
    @SerialName("qr_image_url") val qrImageUrl: String = "",
    val steps: List<String> = emptyList(),
)

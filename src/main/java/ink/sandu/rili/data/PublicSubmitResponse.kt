/*
 * Decoded reply to a public submission; SerialName maps the snake_case number keys, and absent
 * keys decode as false or empty.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicSubmitResponse(
    val ok: Boolean = false,
    val action: String = "",
    val message: String = "",
    @SerialName("submission_no")
    val submissionNo: String = "",
    @SerialName("feedback_no")
    val feedbackNo: String = "",
)

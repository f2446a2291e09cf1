/*
 * Holds the decoded submission-options reply: a success flag, an action string, the category list
 * and the feedback-type choices.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode; feedbackTypes reads JSON key feedback_types.
 */
@Serializable
internal data class SubmissionOptionsResponse(
    val ok: Boolean = false,
    val action: String = "",
    val categories: List<SubmissionCategory> = emptyList(),
    @SerialName("feedback_types") val feedbackTypes: List<FeedbackTypeOption> = emptyList()
)

/*
 * Decoded reply listing article and feedback submission statuses; absent JSON keys decode as
 * false, an empty string or an empty list.
 */
package ink.sandu.rili.data

import kotlinx.serialization.Serializable

@Serializable
data class MySubmissionsResponse(
    val ok: Boolean = false,
    val action: String = "",
    val articles: List<SubmissionStatusItem> = emptyList(),
    val feedback: List<SubmissionStatusItem> = emptyList(),
)

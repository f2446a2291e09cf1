/*
 * Holds one feedback submission's type, content, contact and request id immutably.
 */
package ink.sandu.rili

data class FeedbackDraft(
    val type: String,
    val content: String,
    val contact: String,
    val requestId: String
)

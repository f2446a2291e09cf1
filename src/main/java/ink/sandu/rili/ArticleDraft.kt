/*
 * Holds one article submission's fields as an immutable value compared field by field.
 */
package ink.sandu.rili

data class ArticleDraft(
    val categoryId: Int,
    val title: String,
    val content: String,
    val submitterName: String,
    val contact: String,
    val agreement: Boolean,
    val requestId: String
)

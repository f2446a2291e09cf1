/*
 * Keeps article and feedback drafts as separate key groups in one private SharedPreferences file.
 * Each getter rebuilds a draft from stored values with defaults, each save writes every field, and
 * each clear removes only its own group, so the other draft is kept. Writes use apply, so the disk
 * write happens after the call returns.
 */
package ink.sandu.rili

import android.content.Context
import java.util.UUID

object SubmissionStorage {
    private const val PREFS = "submission_drafts"

    fun article(context: Context): ArticleDraft {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank request id gets a fresh UUID on every read. The id therefore stays
        // the same across reads only once saveArticle has stored it, and after clearArticle the
        // next read produces a new id.
        return ArticleDraft(
            categoryId = prefs.getInt("article_category_id", 0),
            title = prefs.getString("article_title", "").orEmpty(),
            content = prefs.getString("article_content", "").orEmpty(),
            submitterName = prefs.getString("article_submitter", "").orEmpty(),
            contact = prefs.getString("article_contact", "").orEmpty(),
            agreement = prefs.getBoolean("article_agreement", false),
            requestId = prefs.getString("article_request_id", "").orEmpty().ifBlank { UUID.randomUUID().toString() }
        )
    }

    /**
     * Every field is overwritten, including requestId, which fixes the id that article will return
     * from now on.
     */
    fun saveArticle(context: Context, draft: ArticleDraft) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("article_category_id", draft.categoryId)
            .putString("article_title", draft.title)
            .putString("article_content", draft.content)
            .putString("article_submitter", draft.submitterName)
            .putString("article_contact", draft.contact)
            .putBoolean("article_agreement", draft.agreement)
            .putString("article_request_id", draft.requestId)
            .apply()
    }

    /**
     * Keys here must mirror saveArticle; any key left out would survive the clear and reappear in
     * the next draft.
     */
    fun clearArticle(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("article_category_id")
            .remove("article_title")
            .remove("article_content")
            .remove("article_submitter")
            .remove("article_contact")
            .remove("article_agreement")
            .remove("article_request_id")
            .apply()
    }

    fun feedback(context: Context): FeedbackDraft {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The type falls back to "suggestion" when it is absent or stored blank, so a saved ""
        // reads back as "suggestion".
        return FeedbackDraft(
            type = prefs.getString("feedback_type", "suggestion").orEmpty().ifBlank { "suggestion" },
            content = prefs.getString("feedback_content", "").orEmpty(),
            contact = prefs.getString("feedback_contact", "").orEmpty(),
            requestId = prefs.getString("feedback_request_id", "").orEmpty().ifBlank { UUID.randomUUID().toString() }
        )
    }

    fun saveFeedback(context: Context, draft: FeedbackDraft) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("feedback_type", draft.type)
            .putString("feedback_content", draft.content)
            .putString("feedback_contact", draft.contact)
            .putString("feedback_request_id", draft.requestId)
            .apply()
    }

    /**
     * Only feedback keys are removed, and the list must match saveFeedback for the draft to reset
     * fully.
     */
    fun clearFeedback(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("feedback_type")
            .remove("feedback_content")
            .remove("feedback_contact")
            .remove("feedback_request_id")
            .apply()
    }
}

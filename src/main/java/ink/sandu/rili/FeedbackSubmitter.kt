/*
 * Sends the feedback form off the main thread and writes the outcome into shared Compose state:
 * either the response in result, the session-expiry callback, or a message in error. Stored
 * feedback is cleared only after a successful send.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.PublicSubmitResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FeedbackSubmitter(
    private val repository: AppRepository,
    private val metadata: SubmissionDeviceMetadata,
    private val context: Context,
    private val selectedType: MutableState<String>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val requestId: MutableState<String>,
    private val result: MutableState<PublicSubmitResponse?>,
    private val onSessionExpired: () -> Unit,
    private val error: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    suspend fun submit() {
        runCatching {
            // The send runs on the IO dispatcher, and runCatching routes any exception it throws
            // into onFailure.
            withContext(Dispatchers.IO) {
                sendFeedback(repository, metadata, context, selectedType, content, contact, requestId)
            }
        }.onSuccess { response ->
            SubmissionStorage.clearFeedback(context)
            result.value = response
        }.onFailure { throwable ->
            if (throwable is MemberSessionExpiredException) {
                onSessionExpired()
            } else {
                // If the exception has no message, a fixed fallback message is used.
                error.value = throwable.message ?: "提交失败，请稍后重试"
            }
        }
        // This runs after either branch, so submitting is cleared on both success and failure.
        submitting.value = false
    }
}

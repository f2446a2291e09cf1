/*
 * Shows a feedback form and, once a server response is stored, a success view in its place. All
 * form values live in MutableState holders passed in by the caller, and this class only reads and
 * writes them. Each edit to type, content or contact is written at once as a draft through
 * SubmissionStorage.saveFeedback. Submit checks the trimmed content length locally, sets the
 * submitting flag and launches FeedbackSubmitter in the given scope, handing it the same holders
 * for result, error and progress.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.PublicSubmitResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so building a new instance does not reset the input while the caller
 * keeps the same holders.
 */
internal class FeedbackSubmissionPageContent(
    private val onBack: () -> Unit,
    private val content: MutableState<String>,
    private val context: Context,
    private val selectedType: MutableState<String>,
    private val contact: MutableState<String>,
    private val requestId: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: AppRepository,
    private val metadata: SubmissionDeviceMetadata,
    private val onSessionExpired: () -> Unit,
    private val result: MutableState<PublicSubmitResponse?>,
    private val types: List<Pair<String, String>>,
    private val error: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading result.value here subscribes this composable to it, so a non-null write from the
        // submitter recomposes into the other branch.
        val submitted = result.value
        if (submitted != null) {
            // Once a response is stored, the form is replaced by the success view.
            ServiceFormSuccess(submitted.message, "反馈编号", submitted.feedbackNo, onBack)
        } else {
            val palette = LocalAppPalette.current
            Text("反馈类型", color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selected type is shown as a filled button; every change is saved as a draft.
                for ((value, label) in types) {
                    // Matching compares the pair's value, not its label; if selectedType holds a
                    // value absent from types, no button is drawn filled.
                    if (value == selectedType.value) {
                        Button(
                            onClick = {
                                selectedType.value = value
                                SubmissionStorage.saveFeedback(context, FeedbackDraft(value, content.value, contact.value, requestId.value))
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { TypeLabel(label) }
                    } else {
                        OutlinedButton(
                            onClick = {
                                selectedType.value = value
                                SubmissionStorage.saveFeedback(context, FeedbackDraft(value, content.value, contact.value, requestId.value))
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { TypeLabel(label) }
                    }
                }
            }
            OutlinedTextField(
                value = content.value,
                onValueChange = {
                    content.value = it.take(2000)
                    SubmissionStorage.saveFeedback(context, FeedbackDraft(selectedType.value, content.value, contact.value, requestId.value))
                },
                modifier = Modifier.fillMaxWidth(),
                label = { ContentLabel() },
                supportingText = { Text("${content.value.length}/2000") },
                minLines = 8,
            )
            OutlinedTextField(
                value = contact.value,
                onValueChange = {
                    contact.value = it.take(100)
                    SubmissionStorage.saveFeedback(context, FeedbackDraft(selectedType.value, content.value, contact.value, requestId.value))
                },
                modifier = Modifier.fillMaxWidth(),
                label = { ContactLabel() },
                singleLine = true,
            )
            Text(
                "提交时会附带 APP 版本和手机型号，便于定位问题。",
                color = LocalAppPalette.current.muted,
                fontSize = 13.sp,
            )
            // An empty or blank string means no error, so nothing is drawn.
            if (error.value.isNotBlank()) Text(error.value, color = Color(0xFF8B0000), fontSize = 14.sp)
            Button(
                onClick = {
                    error.value = if (content.value.trim().length < 5) "反馈内容至少需要 5 个字" else ""
                    if (error.value.isBlank()) {
                        // Set before the launch so the button is disabled on the same click, which
                        // blocks a second submit while the coroutine runs. Nothing here resets the
                        // flag; it is passed on to FeedbackSubmitter.
                        submitting.value = true
                        scope.launch { FeedbackSubmitter(repository, metadata, context, selectedType, content, contact, requestId, result, onSessionExpired, error, submitting).submit()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value,
            ) { FeedbackSubmitButtonLabel(submitting)(this) }
        }
    }
}

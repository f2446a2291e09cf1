/*
 * A submission form for articles whose draft is stored on every edit, so the text survives leaving
 * the page. Categories load once when the page opens. Submitting checks the required fields, sends
 * the trimmed draft with device metadata and the member token on the IO dispatcher, then swaps the
 * form for a success view. `error` holds both the category-load failure and the validation or
 * submit messages, and `submitting` blocks double taps. An expired session clears the stored
 * member session, and the draft stays for a retry.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.PublicSubmitResponse
import ink.sandu.rili.data.SubmissionCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ArticleSubmissionPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository and device metadata are created once while the page stays in composition.
    val repository = remember { AppRepository() }
    val metadata = remember { submissionDeviceMetadata(context) }
    // The form opens with whatever draft was stored last.
    val draft = remember { mutableStateOf(SubmissionStorage.article(context)) }
    val categories = remember { mutableStateOf<List<SubmissionCategory>>(emptyList()) }
    val result = remember { mutableStateOf<PublicSubmitResponse?>(null) }
    val error = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Keyed on Unit, so it loads once per entry into composition. A load failure shares the error
    // line with validation, so the next submit tap replaces it.
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) { repository.loadSubmissionOptions().categories }
        }.onSuccess { loaded ->
            categories.value = loaded
        }.onFailure { throwable ->
            error.value = throwable.message ?: "投稿分类加载失败"
        }
    }

    // Every change is stored at once, so leaving the page keeps what was typed.
    fun update(next: ArticleDraft) {
        // Memory and storage are updated together, so the two always hold the same draft.
        draft.value = next
        SubmissionStorage.saveArticle(context, next)
    }

    ServiceFormPage("我要投稿", onBack) {
        val submitted = result.value
        if (submitted != null) {
            ServiceFormSuccess(submitted.message, "投稿编号", submitted.submissionNo, onBack)
        } else {
            val palette = LocalAppPalette.current
            val current = draft.value
            Text("投稿分类", color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // No category buttons show until loading succeeds. The selected category is drawn as a
            // filled button, and a stored categoryId missing from the list highlights nothing.
            for (category in categories.value) {
                if (category.id == current.categoryId) {
                    // Copies from draft.value, not the current snapshot, so the click works on the
                    // latest draft.
                    Button(onClick = { update(draft.value.copy(categoryId = category.id)) }, modifier = Modifier.fillMaxWidth()) {
                        Text(category.name)
                    }
                } else {
                    OutlinedButton(onClick = { update(draft.value.copy(categoryId = category.id)) }, modifier = Modifier.fillMaxWidth()) {
                        Text(category.name)
                    }
                }
            }
            OutlinedTextField(
                value = current.title,
                onValueChange = { update(draft.value.copy(title = it.take(100))) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                singleLine = true,
            )
            OutlinedTextField(
                value = current.content,
                onValueChange = { update(draft.value.copy(content = it.take(20000))) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("正文") },
                minLines = 8,
            )
            OutlinedTextField(
                value = current.submitterName,
                onValueChange = { update(draft.value.copy(submitterName = it.take(50))) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("署名（选填）") },
                singleLine = true,
            )
            OutlinedTextField(
                value = current.contact,
                onValueChange = { update(draft.value.copy(contact = it.take(100))) },
                modifier = Modifier.fillMaxWidth(),
                label = { ContactLabel() },
                singleLine = true,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = current.agreement, onCheckedChange = { update(draft.value.copy(agreement = it)) })
                Text("我确认投稿内容为原创或已获授权，同意编辑后发布", color = palette.muted, fontSize = 13.sp)
            }
            if (error.value.isNotBlank()) Text(error.value, color = Color(0xFF8B0000), fontSize = 14.sp)
            Button(
                onClick = {
                    error.value = when {
                        current.categoryId <= 0 -> "请选择投稿分类"
                        current.title.isBlank() -> "请填写标题"
                        current.content.isBlank() -> "请填写正文"
                        !current.agreement -> "请先勾选投稿说明"
                        else -> ""
                    }
                    if (error.value.isBlank()) {
                        // Set before launching so a second tap finds the button disabled.
                        submitting.value = true
                        // The request uses current as it was when tapped. On failure the draft,
                        // including requestId, is kept, so a retry sends the same requestId.
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    repository.submitArticle(
                                        current.categoryId,
                                        current.title.trim(),
                                        current.content.trim(),
                                        current.submitterName.trim(),
                                        current.contact.trim(),
                                        metadata.installId,
                                        metadata.deviceModel,
                                        current.requestId,
                                        MemberSessionStore.token(context),
                                    )
                                }
                            }.onSuccess { response ->
                                SubmissionStorage.clearArticle(context)
                                result.value = response
                            }.onFailure { throwable ->
                                if (throwable is MemberSessionExpiredException) {
                                    // The stored session is cleared so that later requests go
                                    // without the stale token, and the draft stays for a retry
                                    // after logging in again.
                                    MemberSessionStore.clear(context)
                                    error.value = "登录已过期，请重新登录"
                                } else {
                                    error.value = throwable.message ?: "投稿失败，请稍后重试"
                                }
                            }
                            // Reset after success and failure alike, which enables the button
                            // again.
                            submitting.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value,
            ) { Text(if (submitting.value) "正在提交" else "提交投稿") }
        }
    }
}

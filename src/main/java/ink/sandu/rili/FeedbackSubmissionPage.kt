package ink.sandu.rili

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.PublicSubmitResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Used until the options load, and kept when they fail, so feedback can still be typed and sent.
private val fallbackFeedbackTypes = listOf("suggestion" to "建议", "bug" to "问题反馈", "other" to "其他")

@Composable
internal fun FeedbackSubmissionPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { AppRepository() }
    val metadata = remember { submissionDeviceMetadata(context) }
    val draft = remember { SubmissionStorage.feedback(context) }
    val selectedType = remember { mutableStateOf(draft.type) }
    val content = remember { mutableStateOf(draft.content) }
    val contact = remember { mutableStateOf(draft.contact) }
    val requestId = remember { mutableStateOf(draft.requestId) }
    val result = remember { mutableStateOf<PublicSubmitResponse?>(null) }
    val error = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val types = remember { mutableStateOf(fallbackFeedbackTypes) }
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) { repository.loadSubmissionOptions().feedbackTypes }
        }.onSuccess { loaded ->
            if (loaded.isNotEmpty()) types.value = loaded.map { it.key to it.label }
        }
    }
    ServiceFormPage("意见反馈", onBack) {
        val page = FeedbackSubmissionPageContent(
            onBack, content, context, selectedType, contact, requestId, scope, repository, metadata,
            {
                MemberSessionStore.clear(context)
                error.value = "登录已过期，请重新登录"
            },
            result, types.value, error, submitting,
        )
        with(page) { Content() }
    }
}

/** The page frame shared by the feedback and article forms: back button, title, scrolling card. */
@Composable
internal fun ServiceFormPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(title, color = LocalAppPalette.current.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        }
    }
}

internal fun sendFeedback(
    repository: AppRepository,
    metadata: SubmissionDeviceMetadata,
    context: Context,
    selectedType: MutableState<String>,
    content: MutableState<String>,
    contact: MutableState<String>,
    requestId: MutableState<String>,
): PublicSubmitResponse =
    repository.submitFeedback(
        selectedType.value,
        content.value.trim(),
        contact.value.trim(),
        metadata.installId,
        metadata.osVersion,
        metadata.deviceModel,
        requestId.value,
        MemberSessionStore.token(context),
    )

@Composable
internal fun ServiceFormSuccess(message: String, numberLabel: String, number: String, onBack: () -> Unit) {
    val palette = LocalAppPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(message.ifBlank { "提交成功" }, color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (number.isNotBlank()) Text("$numberLabel：$number", color = palette.muted, fontSize = 15.sp)
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("返回") }
    }
}

@Composable
internal fun RowScope.TypeLabel(label: String) {
    Text(label)
}

@Composable
internal fun ContentLabel() {
    Text("反馈内容（至少 5 个字）")
}

@Composable
internal fun ContactLabel() {
    Text("联系方式（选填）")
}

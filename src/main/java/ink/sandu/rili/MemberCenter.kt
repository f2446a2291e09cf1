/*
 * Builds the member account UI. A card on the profile page opens a full-screen dialog for sign-in,
 * registration, password reset, QQ sign-in, profile and avatar editing, submission history, logout
 * and account deletion. The token and user are kept in MemberSessionStore. The dialog copies them
 * into Compose state when it opens, refreshes them once from the server, and writes replies back
 * through saveAuth and helpers that receive the same state holders. Every server action goes
 * through launchWorker, which clears messages, sets busy to disable the buttons and launches on
 * the dialog's scope; the block itself must set busy back to false. QQ sign-in runs in a separate
 * activity, and its outcome is picked up from the store on ON_RESUME.
 */
package ink.sandu.rili

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberAuthResponse
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.MemberUser
import ink.sandu.rili.data.MySubmissionsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 我的页顶部的会员卡片：显示登录状态，点开会员中心。 */
@Composable
internal fun MemberCenterEntry() {
    val context = LocalContext.current
    val palette = LocalAppPalette.current
    // Plain remember, not rememberSaveable, so an open dialog is closed again when the activity is
    // recreated.
    val open = remember { mutableStateOf(false) }
    // Read again whenever the dialog opens or closes, so the card shows what the dialog saved.
    val user = remember(open.value) { MemberSessionStore.user(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // addObserver replays ON_RESUME when the screen is already resumed, so this also covers the
        // first composition; later resumes catch the return from a QQ callback.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && MemberSessionStore.takeOpenMemberCenter(context)) {
                // The && evaluates left to right, so the store is queried only for ON_RESUME
                // events, not for every lifecycle change.
                open.value = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value returned here is what DisposableEffect runs when the owner changes or the card
        // leaves composition, so the observer does not outlive the card.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The whole card is the click target, whether or not a user is signed in.
    GlassCard(modifier = Modifier.fillMaxWidth().clickable { open.value = true }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MemberAvatar(user, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                // The nickname is shown, or the username when the nickname is blank. For example,
                // nickname "" with username "abc" shows "abc". With no stored user the card
                // invites the user to sign in or register.
                Text(
                    user?.let { it.nickname.ifBlank { it.username } } ?: "登录 / 注册",
                    color = palette.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (user != null) "会员 ID ${user.displayId} · 会员中心" else "登录后可管理资料、查看投稿与反馈记录",
                    color = palette.muted,
                    fontSize = 13.sp,
                )
            }
        }
    }
    // The dialog is composed only while open, so all of its remembered fields, mode and messages
    // are discarded on close and rebuilt from the store on the next open.
    if (open.value) MemberCenterDialog(onDismiss = { open.value = false })
}

/**
 * Full-screen member center. Its mode string picks which form is shown, and all network work runs
 * on the composition's coroutine scope.
 */
@Composable
private fun MemberCenterDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalAppPalette.current
    val scope = rememberCoroutineScope()
    // A new repository is made for each opening of the dialog and shared by every action in it.
    val repository = remember { AppRepository() }
    // Device metadata is computed once per opening. Its installId is sent when QQ sign-in starts,
    // and the whole object is passed to sign-in and QQ exchange calls.
    val metadata = remember { submissionDeviceMetadata(context) }
    val token = remember { mutableStateOf(MemberSessionStore.token(context)) }
    val user = remember { mutableStateOf(MemberSessionStore.user(context)) }
    // 0 means the device count is unknown. The account view hides the count until a server reply
    // sets it, and replies are raised to at least 1.
    val activeSessions = remember { mutableIntStateOf(0) }
    // mode is one of "login", "register", "reset", "password", "delete" or "account". Any value
    // not matched in the when below shows the account view. A blank stored token starts on login.
    val mode = remember { mutableStateOf(if (token.value.isBlank()) "login" else "account") }
    val notice = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val resetCode = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val newPasswordConfirm = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val editNickname = remember { mutableStateOf("") }
    // The delete button stays disabled until this box is ticked.
    val deletionAgreement = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showLogoutOthersConfirm = remember { mutableStateOf(false) }
    val submissions = remember { mutableStateOf<MySubmissionsResponse?>(null) }
    val onAuthenticated = {}

    // Messages are cleared before the block starts, so each action shows only its own result. busy
    // is not reset here; every block sets it back to false, either itself or through the helper it
    // calls.
    fun launchWorker(block: suspend () -> Unit) {
        error.value = ""
        notice.value = ""
        busy.value = true
        // rememberCoroutineScope is cancelled when the dialog leaves composition, so closing it
        // cancels a running request along with the state it would have written.
        scope.launch { block() }
    }

    // Error and notice are left untouched, so a caller can still explain why the session ended
    // after calling this.
    fun clearSession() {
        MemberSessionStore.clear(context)
        token.value = ""
        user.value = null
        activeSessions.intValue = 0
        submissions.value = null
        mode.value = "login"
    }

    // Keyed on the user object, so the nickname field is reset to the server's value after every
    // load, save, avatar upload or sign-in, overwriting any unsaved typing.
    LaunchedEffect(user.value) { editNickname.value = user.value?.nickname.orEmpty() }
    // Runs once per opening of the dialog, refreshing the stored user and the device count from
    // the server.
    LaunchedEffect(Unit) {
        // With no token there is nothing to refresh, and busy is never set, so the login form
        // stays usable.
        if (token.value.isBlank()) return@LaunchedEffect
        busy.value = true
        runCatching {
            // Only the request runs on the IO dispatcher. The state writes after withContext
            // resume on the composition's dispatcher.
            withContext(Dispatchers.IO) { repository.loadMember(token.value) }
        }.onSuccess { response ->
            response.user?.let {
                MemberSessionStore.updateUser(context, it)
                user.value = it
            }
            // A reply of 0 or less still shows 1, because this device holds a token the server
            // just accepted.
            activeSessions.intValue = response.activeSessions.coerceAtLeast(1)
        }.onFailure {
            if (it is MemberSessionExpiredException) {
                // The session is cleared before the error is set; clearSession leaves error alone,
                // so the expiry message stays visible on the login form.
                clearSession()
                error.value = it.message ?: "登录已过期，请重新登录"
            } else {
                error.value = it.message ?: "会员信息加载失败，请稍后重试"
            }
        }
        // busy is reset after both outcomes. This effect sets busy directly instead of using
        // launchWorker, so it does not clear any message set before it.
        busy.value = false
    }

    // QqAuthActivity / QqAuthCallbackActivity leave their result in the store; it is taken when the
    // app comes back (and on opening, through the replayed ON_RESUME).
    val lifecycleOwner = LocalLifecycleOwner.current
    // The same replayed ON_RESUME that opens the dialog also runs this check, so a QQ result
    // already waiting in the store is handled as soon as the dialog appears.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // Both pending values are taken on every resume, whether or not they are set. If an
            // error and a code are both pending, launchWorker below clears this error, so only the
            // exchange result is shown.
            val qqError = MemberSessionStore.takePendingQqError(context)
            if (qqError.isNotBlank()) error.value = qqError
            val code = MemberSessionStore.takePendingQqCode(context)
            if (code.isNotBlank()) {
                launchWorker {
                    runCatching {
                        // The code is exchanged with the same device metadata that the other
                        // sign-in calls send.
                        withContext(Dispatchers.IO) { exchangeQq(repository, code, metadata) }
                    }.onSuccess {
                        // On success, saveAuth stores the session and switches to the account
                        // view; a reply missing its token or user ends up as an error instead.
                        saveAuth(context, onAuthenticated, error, token, user, activeSessions, mode, notice, it)
                    }.onFailure {
                        error.value = it.message ?: "QQ 登录失败，请稍后重试"
                    }
                    // busy is reset after either outcome, as the launchWorker contract requires.
                    busy.value = false
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // GetContent returns null when the user backs out of the picker, and then nothing is uploaded
    // and busy is never set.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            launchWorker {
                // The upload helper receives busy and mode, so resetting them and any return to
                // login are up to it.
                handleAvatarUpload(context, uri, repository, token, user, activeSessions, notice, mode, error, busy)
            }
        }
    }

    // With the platform width turned off, the fillMaxSize surface below makes the dialog cover the
    // whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = palette.backgroundTop) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "会员中心",
                        color = palette.text,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss) { memberDialogCloseIcon(palette) }
                }
                if (notice.value.isNotBlank()) Text(notice.value, color = palette.primary, fontSize = 14.sp)
                // Errors use a fixed dark red rather than a palette role, so they look the same
                // whatever palette is provided.
                if (error.value.isNotBlank()) Text(error.value, color = Color(0xFF8B0000), fontSize = 14.sp)
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        when (mode.value) {
                            "login", "register" -> {
                                Row {
                                    TextButton(onClick = { mode.value = "login" }) { Text("账号登录") }
                                    TextButton(onClick = { mode.value = "register" }) { Text("注册账号") }
                                }
                                MemberField(username, "用户名")
                                MemberField(password, "密码", secret = true)
                                if (mode.value == "register") MemberField(nickname, "昵称")
                                // mode is passed to the submit helper, so this one button serves
                                // both the login tab and the register tab.
                                Button(
                                    onClick = {
                                        launchWorker {
                                            submitMemberAuth(
                                                repository, metadata, mode, username, password, nickname, context,
                                                onAuthenticated, error, token, user, activeSessions, notice, busy,
                                            )
                                        }
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { MemberDialogSubmitLabel(busy, mode) }
                                // First asks the server for a QQ authorization URL tied to this
                                // install. The result of the QQ step comes back later through the
                                // store and the ON_RESUME observer above.
                                OutlinedButton(
                                    onClick = {
                                        launchWorker {
                                            runCatching {
                                                withContext(Dispatchers.IO) { repository.startQqLogin(metadata.installId) }
                                            }.onSuccess {
                                                // A blank URL shows the server's message, or a
                                                // default one when that message is also blank.
                                                if (it.url.isBlank()) {
                                                    error.value = it.message.ifBlank { "QQ 登录暂不可用，请稍后重试" }
                                                } else {
                                                    context.startActivity(
                                                        Intent(context, QqAuthActivity::class.java)
                                                            .putExtra(QqAuthActivity.EXTRA_URL, it.url)
                                                    )
                                                }
                                            }.onFailure {
                                                error.value = it.message ?: "QQ 登录启动失败，请稍后重试"
                                            }
                                            // busy is cleared as soon as the QQ activity is
                                            // started, not when QQ sign-in finishes, so the form
                                            // is usable again when the user returns.
                                            busy.value = false
                                        }
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("QQ 登录") }
                                TextButton(onClick = { mode.value = "reset" }) { Text("忘记密码") }
                            }
                            "reset" -> {
                                MemberField(username, "用户名")
                                MemberField(resetCode, "重置码")
                                MemberField(newPassword, "新密码", secret = true)
                                MemberField(newPasswordConfirm, "再次输入新密码", secret = true)
                                // A mismatch is caught here, before launchWorker runs, so a notice
                                // already on screen stays and no request is sent.
                                Button(
                                    onClick = {
                                        if (newPassword.value != newPasswordConfirm.value) {
                                            error.value = "两次输入的新密码不一致"
                                        } else {
                                            launchWorker {
                                                // The helper receives both password fields and mode
                                                // as well as busy, so clearing the fields and
                                                // returning to login are up to it.
                                                ResetPasswordAction(
                                                    repository, username, resetCode, newPassword, password,
                                                    newPasswordConfirm, notice, mode, error, busy,
                                                ).invoke()
                                            }
                                        }
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { with(ResetPasswordButtonContent(busy)) { invoke() } }
                                TextButton(onClick = { mode.value = "login" }) { Text("返回登录") }
                            }
                            "password" -> {
                                MemberField(currentPassword, "当前密码", secret = true)
                                MemberField(newPassword, "新密码", secret = true)
                                MemberField(newPasswordConfirm, "再次输入新密码", secret = true)
                                // Uses the same mismatch check as the reset form; only matching
                                // passwords reach the server.
                                Button(
                                    onClick = {
                                        if (newPassword.value != newPasswordConfirm.value) {
                                            error.value = "两次输入的新密码不一致"
                                        } else {
                                            launchWorker {
                                                // The token, user, device count and mode are passed
                                                // in, so the helper can update the session after the
                                                // change or end it.
                                                changePasswordSubmit(
                                                    repository, token, currentPassword, newPassword, newPasswordConfirm,
                                                    activeSessions, notice, mode, context, user, error, busy,
                                                )
                                            }
                                        }
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { ChangePasswordLabel(busy) }
                                TextButton(onClick = { mode.value = "account" }) { Text("返回") }
                            }
                            "delete" -> {
                                Text("注销需验证当前密码，提交后 7 天内重新登录可撤销。", color = palette.muted, fontSize = 14.sp)
                                MemberField(currentPassword, "当前密码", secret = true)
                                // The whole row toggles the agreement. The Checkbox has a null
                                // onCheckedChange, so each tap is handled once by the row and
                                // announced as a single checkbox.
                                Row(
                                    modifier = Modifier.fillMaxWidth().toggleable(
                                        value = deletionAgreement.value,
                                        role = Role.Checkbox,
                                        onValueChange = { deletionAgreement.value = it },
                                    ),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Checkbox(checked = deletionAgreement.value, onCheckedChange = null)
                                    Text("我已了解注销账号的后果", color = palette.text, fontSize = 14.sp)
                                }
                                // Enabled only when idle and after the agreement is ticked. The
                                // helper also receives the agreement state and the session state
                                // it may need to reset.
                                Button(
                                    onClick = {
                                        launchWorker {
                                            SubmitDeletionRequest(
                                                repository, token, currentPassword, context, user, activeSessions,
                                                deletionAgreement, notice, mode, error, busy,
                                            ).invoke()
                                        }
                                    },
                                    enabled = !busy.value && deletionAgreement.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { with(ConfirmDeletionButtonContent(busy)) { invoke() } }
                                TextButton(onClick = { mode.value = "account" }) { Text("返回") }
                            }
                            else -> {
                                // The account view also covers any unknown mode. A null user shows
                                // an empty name, ID 0 and an empty username instead of failing.
                                val current = user.value
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    MemberAvatar(current, 64.dp)
                                    Spacer(Modifier.width(12.dp))
                                    Column {
                                        Text(
                                            current?.let { it.nickname.ifBlank { it.username } }.orEmpty(),
                                            color = palette.text,
                                            fontSize = 17.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        Text(
                                            "会员 ID ${current?.displayId ?: 0} · ${current?.username.orEmpty()}",
                                            color = palette.muted,
                                            fontSize = 13.sp,
                                        )
                                        // The device count is hidden until a server reply has set
                                        // it above 0.
                                        if (activeSessions.intValue > 0) {
                                            Text("当前登录设备 ${activeSessions.intValue} 台", color = palette.muted, fontSize = 13.sp)
                                        }
                                    }
                                }
                                // The picker is limited to image MIME types; its result goes to
                                // avatarPicker above.
                                OutlinedButton(
                                    onClick = { avatarPicker.launch("image/*") },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { AvatarButtonContent(busy.value) }
                                MemberField(editNickname, "昵称")
                                Button(
                                    onClick = {
                                        launchWorker {
                                            saveMemberProfile(
                                                repository, token, editNickname, context, user, activeSessions,
                                                notice, mode, error, busy,
                                            )
                                        }
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { MemberCenterSaveLabel(busy) }
                                OutlinedButton(
                                    onClick = {
                                        launchWorker {
                                            // The helper receives user and mode as well as the
                                            // list, so an expired session can also reset the
                                            // account view.
                                            refreshSubmissions(repository, token, submissions, context, user, mode, error, busy)
                                        }
                                    },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("我的投稿与反馈") }
                                // Nothing is shown until the list has been fetched once. Articles
                                // come first, then feedback, each tagged with its kind.
                                submissions.value?.let { list ->
                                    val items = list.articles.map { "投稿" to it } + list.feedback.map { "反馈" to it }
                                    if (items.isEmpty()) Text("暂无提交记录", color = palette.muted, fontSize = 14.sp)
                                    items.forEach { (kind, item) ->
                                        Column {
                                            Text("$kind · ${item.title}", color = palette.text, fontSize = 15.sp)
                                            Text(
                                                "编号 ${item.number} · ${item.statusText} · ${item.createdAt}",
                                                color = palette.muted,
                                                fontSize = 13.sp,
                                            )
                                        }
                                    }
                                }
                                // Changing password, starting a logout and starting deletion only
                                // switch local state; no request is sent until the following form
                                // or confirm dialog is submitted.
                                OutlinedButton(onClick = { mode.value = "password" }, modifier = Modifier.fillMaxWidth()) {
                                    Text("修改密码")
                                }
                                OutlinedButton(
                                    onClick = { showLogoutOthersConfirm.value = true },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("退出其他设备") }
                                OutlinedButton(onClick = { showLogoutConfirm.value = true }, modifier = Modifier.fillMaxWidth()) {
                                    Text("退出登录")
                                }
                                TextButton(onClick = { mode.value = "delete" }) { Text("注销账号") }
                            }
                        }
                    }
                }
            }
        }
    }

    // Plain logout. The token is read before launchWorker because clearSession blanks token.value,
    // and the server call must still receive the old token.
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { Text("退出登录") },
            text = { Text("确定退出当前账号吗？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val oldToken = token.value
                        launchWorker {
                            // The local session is cleared after this call returns. The notice is
                            // set after clearSession, because launchWorker cleared messages at the
                            // start.
                            logoutInBackground(repository, oldToken)
                            clearSession()
                            showLogoutConfirm.value = false
                            notice.value = "已退出登录"
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                ) { MemberDialogLogoutLabel(busy) }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { Text("取消") } },
        )
    }
    // Logging out the other devices keeps this session. The helper receives the confirm flag so it
    // can close this dialog itself.
    if (showLogoutOthersConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutOthersConfirm.value = false },
            title = { Text("退出其他设备") },
            text = { Text("其他设备上的登录将全部失效，当前设备保持登录。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        launchWorker {
                            logoutOtherSessions(
                                repository, token, activeSessions, notice, showLogoutOthersConfirm, context, user,
                                mode, error, busy,
                            )
                        }
                    },
                    enabled = !busy.value,
                ) { MemberDialogLogoutLabel(busy) }
            },
            dismissButton = { TextButton(onClick = { showLogoutOthersConfirm.value = false }) { Text("取消") } },
        )
    }
}

/**
 * A single-line field bound to a state holder. With secret set, the text is masked, but the stored
 * value is the plain input.
 */
@Composable
private fun MemberField(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * An image is loaded only for a non-blank URL and is clipped to a circle. A null user or a blank
 * URL shows an outlined account icon tinted with the palette's primary color.
 */
@Composable
private fun MemberAvatar(user: MemberUser?, size: Dp) {
    val avatarUrl = user?.avatarUrl.orEmpty()
    if (avatarUrl.isNotBlank()) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = "头像",
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        Icon(
            Icons.Outlined.AccountCircle,
            contentDescription = null,
            tint = LocalAppPalette.current.primary,
            modifier = Modifier.size(size),
        )
    }
}

/** Stores a sign-in reply and switches the dialog to the account view. */
internal fun saveAuth(
    context: Context,
    onAuthenticated: () -> Unit,
    error: MutableState<String>,
    token: MutableState<String>,
    user: MutableState<MemberUser?>,
    activeSessions: MutableIntState,
    mode: MutableState<String>,
    notice: MutableState<String>,
    response: MemberAuthResponse,
) {
    val newUser = response.user
    // The token and the user must both be present; otherwise only the error is set, and neither
    // the store nor the dialog state changes.
    if (response.token.isBlank() || newUser == null) {
        error.value = "登录返回数据不完整"
        return
    }
    // The store throws when the token cannot be encrypted; nothing is then kept in plain text.
    runCatching { MemberSessionStore.save(context, response.token, newUser) }.onFailure {
        // The return exits saveAuth from inside the inline onFailure, so the in-memory token and
        // user stay as they were and the dialog stays on its current form.
        error.value = it.message ?: "无法安全保存会员登录状态"
        return
    }
    // The in-memory state is updated only after the store write succeeds, so the card and a later
    // reopening see the same session as the dialog.
    token.value = response.token
    user.value = newUser
    // The device count is raised to at least 1, as in the initial load.
    activeSessions.intValue = response.activeSessions.coerceAtLeast(1)
    // Clears an earlier error, such as a failed QQ attempt, now that sign-in has succeeded.
    error.value = ""
    // The server's message is preferred; a blank one shows a default success text.
    notice.value = response.message.ifBlank { "登录成功" }
    mode.value = "account"
    onAuthenticated()
}

/**
 * token.value is read when the function is called, so it uses whichever session is current at that
 * moment, including one replaced by a later sign-in.
 */
internal fun loadMySubmissions(repository: AppRepository, token: MutableState<String>): MySubmissionsResponse =
    repository.loadMySubmissions(token.value)

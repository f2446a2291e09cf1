/*
 * Shows one About section at a time, chosen by `AboutSection`, inside a vertically scrolling
 * column. Apart from the sponsor form's own input state, every value comes from the caller:
 * update-check results, download progress and message, the sponsor order and its loading flag.
 * Every action goes back to the caller through a callback. `SectionCard`, `SectionTitle` and
 * `BodyText` give the sections a shared card look. Intro, sponsor and version content are built
 * from server data, with fallbacks for blank fields. The disclaimer, privacy and contact texts are
 * fixed.
 */
package ink.sandu.rili

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.sandu.rili.data.AboutResponse
import ink.sandu.rili.data.ReleaseInfo
import ink.sandu.rili.data.SponsorOrderResponse
import ink.sandu.rili.data.SponsorshipInfo
import ink.sandu.rili.data.UpdateResponse

/**
 * Used for the update-check and download error texts in VersionContent.
 */
private val ErrorColor = Color(0xFF8B0000)

/**
 * The scroll state is passed in, so the scroll position belongs to the caller and survives as long
 * as the caller keeps that state.
 */
@Composable
internal fun AboutSectionPage(
    section: AboutSection,
    about: AboutResponse,
    scrollState: ScrollState,
    update: UpdateResponse?,
    updateChecked: Boolean,
    updateCheckError: String?,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: (ReleaseInfo) -> Unit,
    updateDownloadProgress: Int?,
    updateDownloadMessage: String?,
    updateDownloadError: String?,
    sponsorOrder: SponsorOrderResponse?,
    sponsorLoading: Boolean,
    sponsorMessage: String?,
    onCreateSponsorOrder: (String, String, String) -> Unit,
    onRefreshSponsorStatus: (String) -> Unit,
    onClearSponsorOrder: () -> Unit,
    onOpenLink: (String) -> Unit
) {
    // The whole section scrolls as one column, with 12dp between its cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each AboutSection entry maps to exactly one composable. A new entry needs its own branch
        // here to show anything.
        when (section) {
            AboutSection.INTRO -> IntroContent(about, onOpenLink)
            // Only the sponsorship part of the about data is passed on. The order, loading flag
            // and message come from the caller's state.
            AboutSection.SPONSOR -> SponsorContent(
                about.sponsorship,
                sponsorOrder,
                sponsorLoading,
                sponsorMessage,
                onCreateSponsorOrder,
                onRefreshSponsorStatus,
                onClearSponsorOrder,
                onOpenLink
            )
            // The disclaimer and privacy texts are fixed strings in the code, so a change to what
            // the app sends or stores must be written into them by hand.
            AboutSection.DISCLAIMER -> TextCard(
                "免责声明",
                listOf(
                    "本应用的公历、农历与水历换算、每日宜忌和择日结果依据水书历法与民俗资料整理，仅作民俗文化参考，不作为任何决定的依据。",
                    "首页文章、公告和天气来自本站接口；投稿文章经审核后发布，观点属于作者本人。天气按日期查询，可能与实际情况有出入。",
                    "应用更新的安装包从版本信息给出的地址下载，安装前需要你在系统界面确认。"
                )
            )
            AboutSection.PRIVACY -> TextCard(
                "隐私协议",
                listOf(
                    "启动上报：每次启动时发送安装标识、应用包名和版本、Android 版本与手机型号，用于统计使用情况。安装标识是首次启动时随机生成的编号，只保存在本机。",
                    "意见反馈和投稿：发送你填写的内容和联系方式，并附带安装标识、应用版本和手机型号（反馈另附 Android 版本）；已登录时同时关联会员账号。未提交的草稿只保存在本机。",
                    "会员账号：注册和登录时发送用户名、密码和安装标识。登录凭证经系统密钥库加密后保存在本机，昵称和头像等资料也缓存在本机，退出登录后清除。更换头像时只上传你选中的那张图片。",
                    "检查更新：发送当前版本号，已登录时附带登录凭证。",
                    "赞助：发送你选择的金额以及填写的昵称和留言，付款在支付宝内完成。",
                    "应用不读取位置、通讯录或短信；只有在你保存海报时才写入相册。除以上内容外，应用不收集其他信息。"
                )
            )
            AboutSection.CONTACT -> SectionCard {
                SectionTitle("联系我们")
                BodyText("使用中遇到问题或有建议，欢迎发邮件给我们。")
                // The subject in the mailto link is already percent-encoded and goes to onOpenLink
                // unchanged.
                Button(
                    onClick = { onOpenLink("mailto:contact@mail.example?subject=%E6%B0%B4%E6%97%8F%E6%97%A5%E5%8E%86%E8%81%94%E7%B3%BB") },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("发送邮件") }
            }
            // The whole about response is passed so its release can stand in when the update check
            // names none.
            AboutSection.VERSION -> VersionContent(
                about,
                update,
                updateChecked,
                updateCheckError,
                onCheckUpdate,
                onDownloadUpdate,
                updateDownloadProgress,
                updateDownloadMessage,
                updateDownloadError
            )
        }
    }
}

/**
 * Wraps the content in a full-width GlassCard column with 10dp spacing. The ColumnScope receiver
 * lets callers use align, as the QQ QR code image does.
 */
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = LocalAppPalette.current.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun BodyText(text: String) {
    Text(text, color = LocalAppPalette.current.text, fontSize = 15.sp, lineHeight = 24.sp)
}

/**
 * Shows one BodyText per paragraph, in list order, under the title.
 */
@Composable
private fun TextCard(title: String, paragraphs: List<String>) {
    SectionCard {
        SectionTitle(title)
        paragraphs.forEach { BodyText(it) }
    }
}

@Composable
private fun IntroContent(about: AboutResponse, onOpenLink: (String) -> Unit) {
    // siteIntro is a list of paragraphs, and an empty list hides the whole intro card.
    if (about.siteIntro.isNotEmpty()) {
        TextCard("关于我们", about.siteIntro)
    }
    val qqGroup = about.qqGroup
    SectionCard {
        // A blank server title falls back to the built-in one, here and for the sponsor card.
        SectionTitle(qqGroup.title.ifBlank { "QQ交流群" })
        // Steps are numbered from 1, so the step at index 0 shows as "1. …".
        qqGroup.steps.forEachIndexed { index, step -> BodyText("${index + 1}. $step") }
        // The QR image is loaded by Coil from the URL at 200dp square, centred through
        // ColumnScope.align. A blank URL shows no image.
        if (qqGroup.qrImageUrl.isNotBlank()) {
            AsyncImage(
                model = qqGroup.qrImageUrl,
                contentDescription = "QQ群二维码",
                modifier = Modifier
                    .size(200.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }
        // The join button appears only when there is a join URL, and it hands that URL to
        // onOpenLink.
        if (qqGroup.joinUrl.isNotBlank()) {
            Button(onClick = { onOpenLink(qqGroup.joinUrl) }, modifier = Modifier.fillMaxWidth()) {
                Text("加入QQ群")
            }
        }
    }
}

@Composable
private fun SponsorContent(
    sponsorship: SponsorshipInfo,
    sponsorOrder: SponsorOrderResponse?,
    sponsorLoading: Boolean,
    sponsorMessage: String?,
    onCreateSponsorOrder: (String, String, String) -> Unit,
    onRefreshSponsorStatus: (String) -> Unit,
    onClearSponsorOrder: () -> Unit,
    onOpenLink: (String) -> Unit
) {
    val palette = LocalAppPalette.current
    val context = LocalContext.current
    // The amount starts as the first preset as text, e.g. options [5, 10, 20] give "5". With no
    // presets it starts empty, which keeps the donate button disabled. remember has no key, so
    // later changes to the presets do not reset it.
    val amount = remember { mutableStateOf(sponsorship.amountOptions.firstOrNull()?.toString().orEmpty()) }
    val nickname = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    // Set by the donate button so only an order created from this page opens the payment, as
    // the "正在打开支付宝付款" message promises; a status refresh does not open it again.
    val payWhenCreated = remember { mutableStateOf(false) }
    // Runs again each time sponsorOrder changes. The flag is cleared before the check on ok, so
    // exactly one order after a donate tap can open payment. A failed order (ok false) uses up the
    // flag without opening anything.
    LaunchedEffect(sponsorOrder) {
        // The local copy lets the compiler smart-cast the order to non-null.
        val order = sponsorOrder
        if (payWhenCreated.value && order != null) {
            payWhenCreated.value = false
            if (order.ok) openAlipayPayment(context, order, onOpenLink)
        }
    }

    SectionCard {
        SectionTitle(sponsorship.title.ifBlank { "赞助" })
        // Either switch being off hides the form and the order view, and only the notice is shown.
        if (!sponsorship.enabled || !sponsorship.paymentEnabled) {
            BodyText("暂未开放在线赞助。")
        } else if (sponsorOrder != null) {
            SponsorOrderContent(sponsorOrder, onClearSponsorOrder, palette, context, onOpenLink, onRefreshSponsorStatus)()
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Presets are laid out three per row: seven options give rows of 3, 3 and 1.
                sponsorship.amountOptions.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { option ->
                            val value = option.toString()
                            // Matching is on the string form, so typing "10" in the custom field
                            // highlights the 10 button, but "10.0" highlights nothing.
                            if (amount.value == value) {
                                Button(onClick = { amount.value = value }, modifier = Modifier.weight(1f)) { Text("${option}元") }
                            } else {
                                OutlinedButton(onClick = { amount.value = value }, modifier = Modifier.weight(1f)) { Text("${option}元") }
                            }
                        }
                        // Pads a short last row with weighted spacers, so each button keeps a
                        // third of the width. A row of 1 gets 2 spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            if (sponsorship.customAmountEnabled) {
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it.filter { c -> c.isDigit() || c == '.' }.take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("自定义金额（元）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
            }
            OutlinedTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称（选填）") },
                singleLine = true
            )
            OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("留言（选填）") }
            )
            // The flag is set before the callback so that LaunchedEffect sees it when the new
            // order arrives. All three inputs are trimmed before they are sent.
            Button(
                onClick = {
                    payWhenCreated.value = true
                    onCreateSponsorOrder(amount.value.trim(), nickname.value.trim(), remark.value.trim())
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sponsorLoading && amount.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
            ) {
                Image(painterResource(R.drawable.alipay_logo), contentDescription = "支付宝", modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(8.dp))
                SponsorDonateLabel(palette)(this)
            }
        }
        // The message is shown under whichever branch is active, including the disabled notice.
        if (!sponsorMessage.isNullOrBlank()) {
            Text(sponsorMessage, color = palette.muted, fontSize = 14.sp)
        }
    }
    // The donor list is its own card, shown whenever donors exist, even if sponsoring is turned
    // off.
    if (sponsorship.donors.isNotEmpty()) {
        SectionCard {
            SectionTitle("赞助名单")
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                sponsorship.donors.forEach { donor ->
                    DetailLine(donor.name.ifBlank { "匿名" }, "${donor.amount}元")
                    if (donor.remark.isNotBlank()) Text(donor.remark, color = palette.muted, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun VersionContent(
    about: AboutResponse,
    update: UpdateResponse?,
    updateChecked: Boolean,
    updateCheckError: String?,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: (ReleaseInfo) -> Unit,
    updateDownloadProgress: Int?,
    updateDownloadMessage: String?,
    updateDownloadError: String?
) {
    // Shows the installed version, the latest known release, a check button and the result of the
    // last check, with download controls when an update exists.
    val palette = LocalAppPalette.current
    // The update answer is newer than the about data, so its release wins when it names one.
    val release = update?.release?.takeIf { it.versionName.isNotBlank() } ?: about.release
    SectionCard {
        SectionTitle("版本信息")
        // The current version comes from BuildConfig, not from the server.
        DetailLine("当前版本", "${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
        // With no release version name, the whole latest-release block is hidden, including
        // publish time and change log.
        if (release.versionName.isNotBlank()) {
            DetailLine("最新版本", "${release.versionName}（${release.versionCode}）")
            if (release.publishTime.isNotBlank()) DetailLine("发布时间", release.publishTime)
            if (release.message.isNotBlank()) BodyText(release.message)
            release.changeLog.forEach { BodyText("· $it") }
        }
        OutlinedButton(onClick = onCheckUpdate, modifier = Modifier.fillMaxWidth()) { Text("检查更新") }
        when {
            updateCheckError != null -> Text(updateCheckError, color = ErrorColor, fontSize = 14.sp)
            update?.hasUpdate == true -> {
                Text("发现新版本 ${update.release.versionName}", color = palette.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Downloads update.release, not the merged release above. Within this branch the
                // two are the same whenever update.release has a version name.
                Button(onClick = { onDownloadUpdate(update.release) }, modifier = Modifier.fillMaxWidth()) { Text("下载更新") }
                // Progress is a percentage mapped to 0–1, e.g. 45 becomes 0.45. A null progress
                // hides the bar.
                updateDownloadProgress?.let { progress ->
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                }
                updateDownloadMessage?.let { Text(it, color = palette.muted, fontSize = 14.sp) }
                updateDownloadError?.let { Text(it, color = ErrorColor, fontSize = 14.sp) }
            }
            updateChecked -> Text("已是最新版本", color = palette.muted, fontSize = 14.sp)
        }
    }
}

/*
 * Drives the feedback and article submission pages reached from the About tab against ApiFixture.
 * Checks on the device stop a request before it is sent. A sent form carries the draft, device
 * data and the draft's requestId, and the returned number is shown. SubmissionStorage clears a
 * sent draft and keeps an abandoned one. Option and submission answers are queued with api.respond
 * before the page is opened.
 */
package ink.sandu.rili

import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubmissionPagesTest {
    private val api = ApiFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The splash waits on the looper's clock, which only moves when a test moves it.
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        shown(text)
    }

    /**
     * Goes to the About tab, scrolls to the entry and opens it. waitForIdle lets the page settle
     * before any typing.
     */
    private fun open(entry: String) {
        waitFor(ApiFixture.NOTICE)
        compose.onNode(hasText(AppTab.ABOUT.label) and isSelectable()).performClick()
        waitFor(entry)
        compose.onNodeWithText(entry).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * performTextInput adds to the field's existing text rather than replacing it.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun shortFeedbackIsRefusedWithoutARequest() {
        open("意见反馈")
        // Three characters fall short of the five the label asks for, so the page refuses before
        // any request is sent.
        type("反馈内容（至少 5 个字）", "太慢了")
        click("提交反馈")
        waitFor("反馈内容至少需要 5 个字")
        assertTrue(api.requests("feedback_submit").isEmpty())
    }

    @Test
    fun feedbackIsSentWithItsDraftAndDeviceAndTheNumberShown() {
        api.respond(
            "submission_options",
            """{"ok":true,"feedback_types":[{"key":"suggestion","label":"功能建议"},{"key":"bug","label":"程序出错"}]}"""
        )
        api.respond("feedback_submit", """{"ok":true,"message":"感谢你的反馈","feedback_no":"FB20240001"}""")
        open("意见反馈")
        waitFor("程序出错")
        // Choosing the label sends its key, bug, as the type.
        click("程序出错")
        type("反馈内容（至少 5 个字）", "日历翻页时会闪退")
        type("联系方式（选填）", "qq 12345")
        val context = compose.activity
        // The requestId is read before submitting, so the request_id that is sent can be matched
        // against it.
        val requestId = SubmissionStorage.feedback(context).requestId
        click("提交反馈")
        waitFor("反馈编号：FB20240001")
        assertTrue(shown("感谢你的反馈"))

        val form = api.requests("feedback_submit").single().form()
        assertEquals("bug", form["type"])
        assertEquals("日历翻页时会闪退", form["content"])
        assertEquals("qq 12345", form["contact"])
        // install_id must be the one submissionDeviceMetadata reports, and device_model must
        // contain Build.MODEL.
        val metadata = submissionDeviceMetadata(context)
        assertTrue(metadata.installId.isNotBlank())
        assertEquals(metadata.installId, form["install_id"])
        assertTrue(form["device_model"].orEmpty().contains(Build.MODEL))
        assertEquals(requestId, form["request_id"])
        // Success empties the draft's content and gives it a new requestId.
        val cleared = SubmissionStorage.feedback(context)
        assertEquals("", cleared.content)
        assertNotEquals(requestId, cleared.requestId)
    }

    @Test
    fun articleNeedsTheAgreementThenIsSentAndItsNumberShown() {
        api.respond("submission_options", """{"ok":true,"categories":[{"id":7,"name":"去哪玩"},{"id":8,"name":"民俗"}]}""")
        api.respond("article_submit", """{"ok":true,"message":"投稿已收到","submission_no":"TG-0042"}""")
        open("我要投稿")
        waitFor("民俗")
        // The category is chosen by name, and the form sends its id, 8.
        click("民俗")
        type("标题", "卯节见闻")
        type("正文", "今年的卯节很热闹。")
        type("署名（选填）", "阿秀")
        click("提交投稿")
        waitFor("请先勾选投稿说明")
        assertTrue(api.requests("article_submit").isEmpty())

        // The agreement box must be the only toggleable node on the page, because onNode requires
        // exactly one match.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val requestId = SubmissionStorage.article(compose.activity).requestId
        click("提交投稿")
        waitFor("投稿编号：TG-0042")

        val form = api.requests("article_submit").single().form()
        assertEquals("8", form["category_id"])
        assertEquals("卯节见闻", form["title"])
        assertEquals("今年的卯节很热闹。", form["content"])
        assertEquals("阿秀", form["submitter_name"])
        assertEquals(requestId, form["request_id"])
        // A sent article clears the title of the saved draft.
        assertEquals("", SubmissionStorage.article(compose.activity).title)
    }

    @Test
    fun aDraftSurvivesLeavingAndReopeningThePage() {
        open("我要投稿")
        type("标题", "端节赛马")
        // onFirst picks a single node even if several read 返回.
        compose.onAllNodesWithText("返回").onFirst().performClick()
        waitFor("意见反馈")
        click("我要投稿")
        compose.waitForIdle()
        // The title still shows after leaving and reopening the page, so the draft outlived the
        // page.
        assertTrue(shown("端节赛马"))
    }
}

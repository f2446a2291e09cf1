package ink.sandu.rili

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutSectionsTest {
    private val api = ApiFixture().apply {
        respond(
            "about",
            """{"ok":true,"action":"about","site_intro":["$INTRO"],"qq_group":{"title":"水族日历交流群",""" +
                """"join_url":"https://qm.qq.example/join","steps":["$STEP"]},"release":{"version_name":"2.0.28",""" +
                """"version_code":49,"change_log":["$CHANGE"]},"sponsorship":{"enabled":true,"payment_enabled":true,""" +
                """"title":"支持我们","amount_options":[10,20,50],"donors":[{"name":"阿水","amount":"66","remark":"加油"}]}}"""
        )
        respond(
            "update",
            """{"ok":true,"action":"update","has_update":false,"release":{"version_name":"2.0.28","version_code":49,"change_log":["$CHANGE"]}}"""
        )
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // The splash waits on the paused main looper's clock, so each poll moves it on.
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shown(text)
    }

    private fun openSection(section: AboutSection) {
        waitFor(AppTab.ABOUT.label)
        compose.onNode(hasText(AppTab.ABOUT.label) and isSelectable()).performClick()
        waitFor("意见反馈")
        compose.onAllNodesWithText(section.label).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun eachSectionOpensWithItsContent() {
        openSection(AboutSection.INTRO)
        waitFor(INTRO)
        assertTrue(shown(STEP))
        click("加入QQ群")
        assertEquals("https://qm.qq.example/join", nextStartedLink())

        openSection(AboutSection.DISCLAIMER)
        waitFor("仅作民俗文化参考")

        openSection(AboutSection.PRIVACY)
        waitFor("经系统密钥库加密后保存在本机")
        assertTrue(shown("安装标识、应用版本和手机型号"))

        openSection(AboutSection.CONTACT)
        click("发送邮件")
        assertEquals("mailto", nextStartedLink()?.substringBefore(':'))

        openSection(AboutSection.VERSION)
        waitFor("2.0.28（49）")
        assertTrue(shown(CHANGE))
        assertFalse(shown("已是最新版本"))
        click("检查更新")
        waitFor("已是最新版本")

        openSection(AboutSection.SPONSOR)
        waitFor("支持我们")
        assertTrue(shown("阿水"))
    }

    @Test
    fun sponsorOrderIsCreatedRefreshedAndCleared() {
        api.respond(
            "sponsor_create",
            """{"ok":true,"action":"sponsor_create","out_trade_no":"SZ1","amount":"20","status":"pending","qr_code":"https://pay.example/qr/SZ1"}"""
        )
        api.respond(
            "sponsor_status",
            """{"ok":true,"action":"sponsor_status","out_trade_no":"SZ1","amount":"20","status":"paid","paid_at":"2025-05-01 10:00:00"}"""
        )
        openSection(AboutSection.SPONSOR)
        click("20元")
        compose.onNodeWithText("昵称（选填）").performTextReplacement("小林")
        click("赞助")
        waitFor("待支付")
        val form = api.requests("sponsor_create").single().form()
        assertEquals("20", form["amount"])
        assertEquals("小林", form["nickname"])
        assertTrue(shown("20元"))
        // The new order opens its payment link at once.
        assertEquals("https://pay.example/qr/SZ1", nextStartedLink())

        click("刷新状态")
        waitFor("已支付")
        assertEquals("SZ1", api.requests("sponsor_status").single().requestUrl!!.queryParameter("out_trade_no"))
        assertTrue(shown("支付成功，感谢支持"))
        assertTrue(shown("2025-05-01 10:00:00"))

        click("新建订单")
        waitFor("昵称（选填）")
        assertFalse(shown("已支付"))
    }

    private fun nextStartedLink(): String? {
        compose.waitForIdle()
        val intent: Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return intent?.dataString
    }

    private companion object {
        const val INTRO = "水族日历记录水历与农历。"
        const val STEP = "扫码或点击按钮加入"
        const val CHANGE = "修正闰月显示"
    }
}

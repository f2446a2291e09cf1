/*
 * Drives the member centre inside MainActivity against ApiFixture: registering, signing in and
 * out, each account action, an expired session, and a QqAuthCallbackActivity deep link. Tests
 * reach the centre from the About tab, fill fields by label, and queue each answer with
 * api.respond before the click that sends it. The checks then read the recorded request's form and
 * Authorization header, and the token that MemberSessionStore holds.
 */
package ink.sandu.rili

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemberCenterTest {
    private val api = ApiFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /**
     * Read through getters because the activity exists only once the compose rule has launched it.
     */
    private val context get() = compose.activity
    private val storedToken get() = MemberSessionStore.token(context)

    /**
     * Builds a successful auth answer with the given message and token. The screens are checked
     * against its user id 7, display_id 1007 and two active sessions.
     */
    private fun auth(message: String, token: String = "") =
        """{"ok":true,"message":"$message","token":"$token","active_sessions":2,"user":{"id":7,""" +
            """"display_id":1007,"username":"shui","nickname":"阿水","avatar_url":"","login_type":"password"}}"""

    // Robolectric's clock only moves when a test moves it, and the splash waits on it.
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    // Buttons of the full-screen dialog scroll into view first; those of the confirmations cannot.
    private fun click(text: String) = compose.onNodeWithText(text)
        .also { node -> runCatching { node.performScrollTo() } }.performClick()

    /**
     * Targets the editable field with that label and replaces its whole text, so prefilled values
     * such as the nickname are overwritten rather than appended to.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)

    private fun openMemberCentre() {
        waitFor(ApiFixture.NOTICE)
        compose.onNode(hasText(AppTab.ABOUT.label) and isSelectable()).performClick()
        waitFor("登录 / 注册")
        click("登录 / 注册")
        waitFor("账号登录")
    }

    private fun signIn() {
        api.respond("auth_login", auth("欢迎回来", "login-token"))
        // The request form later holds the username trimmed to shui and the password with its
        // inner space kept.
        type("用户名", " shui ")
        type("密码", "pw 123")
        click("登录")
        waitFor("欢迎回来")
    }

    @Test
    fun registerThenLogInKeepsTheTokenEncryptedAndShowsTheAccount() {
        api.respond("auth_register", auth("注册成功", "reg-token"))
        openMemberCentre()
        click("注册账号")
        type("用户名", "shui")
        type("密码", "pw123")
        type("昵称", "阿水")
        click("注册并登录")
        waitFor("注册成功")
        assertEquals("reg-token", storedToken)
        // Other form fields are left out of the comparison.
        assertEquals(mapOf("username" to "shui", "password" to "pw123", "nickname" to "阿水"),
            api.requests("auth_register").single().form().filterKeys { it in setOf("username", "password", "nickname") })

        click("退出登录")
        click("确认退出")
        waitFor("已退出登录")
        // Logging out sends the stored token as a Bearer header, then clears it locally.
        assertEquals("Bearer reg-token", api.requests("auth_logout").single().getHeader("Authorization"))
        assertEquals("", storedToken)

        signIn()
        assertEquals("login-token", storedToken)
        val form = api.requests("auth_login").single().form()
        assertEquals("shui", form["username"])
        assertEquals("pw 123", form["password"])
        // The raw preferences hold neither the old plain key nor the token in clear text.
        val prefs = context.getSharedPreferences("member_session", Context.MODE_PRIVATE).all
        assertFalse(prefs.containsKey("token"))
        assertFalse(prefs.values.contains("login-token"))
        waitFor("当前登录设备 2 台")
        waitFor("会员 ID 1007")
    }

    @Test
    fun eachAccountActionSendsItsRequestAndShowsTheServersMessage() {
        openMemberCentre()
        signIn()
        // Queues a successful answer for the action and performs act. It then waits for the
        // message to show, checks that the action's last request carried the signed-in token, and
        // returns that request's form.
        fun action(name: String, message: String, act: () -> Unit): Map<String, String> {
            api.respond(name, auth(message))
            act()
            waitFor(message)
            val request = api.requests(name).last()
            assertEquals("Bearer login-token", request.getHeader("Authorization"))
            return request.form()
        }

        assertEquals("新昵称", action("auth_update_profile", "资料已更新") {
            type("昵称", "新昵称")
            click("保存资料")
        }["nickname"])

        action("auth_upload_avatar", "头像已换好") {
            // Writes a three-byte file in the cache, then returns its URI as the result of the
            // ACTION_GET_CONTENT picker, which starts the upload.
            val image = Uri.fromFile(File(context.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
            click("更换头像")
            val picker = shadowOf(context).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(context).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
        }

        api.respond("my_submissions",
            """{"ok":true,"articles":[{"title":"水书游记","number":"TG-9","status_text":"审核中","created_at":"2024-05-01"}],""" +
                """"feedback":[{"title":"日历建议","number":"FK-3","status_text":"已回复","created_at":"2024-05-02"}]}""")
        click("我的投稿与反馈")
        // Each entry is shown as its number, status and date joined by " · ".
        waitFor("编号 TG-9 · 审核中 · 2024-05-01")
        waitFor("编号 FK-3 · 已回复")

        click("修改密码")
        type("当前密码", "old")
        type("新密码", "new1")
        type("再次输入新密码", "new2")
        // Mismatched new passwords are refused on the device, so no change request is sent.
        click("确认修改密码")
        waitFor("两次输入的新密码不一致")
        assertEquals(emptyList<Any>(), api.requests("auth_change_password"))
        val change = action("auth_change_password", "密码改好了") {
            type("再次输入新密码", "new1")
            click("确认修改密码")
        }
        // The change form holds exactly the current and the new password, not the repeated one.
        assertEquals(mapOf("current_password" to "old", "new_password" to "new1"), change)

        action("auth_logout_others", "已退出 1 台设备") {
            click("退出其他设备")
            click("确认退出")
        }

        val deletion = action("auth_delete_account", "注销申请已收到") {
            click("注销账号")
            type("当前密码", "old")
            click("我已了解注销账号的后果")
            click("确认申请注销")
        }
        assertEquals("old", deletion["current_password"])
        // After the deletion request succeeds, the session is dropped and the login form returns.
        waitFor("账号登录")
        assertEquals("", storedToken)
    }

    @Test
    fun anExpiredSessionOnAnAccountActionSignsOutToTheLoginForm() {
        openMemberCentre()
        signIn()
        // A 401 on a profile update shows the server's message, signs out to the login form and
        // clears the stored token.
        api.respond("auth_update_profile", """{"ok":false,"message":"登录状态已失效"}""", 401)
        click("保存资料")
        waitFor("登录状态已失效")
        waitFor("账号登录")
        assertEquals("", storedToken)
    }

    @Test
    fun aQqCallbackOpensTheMemberCentreSignedIn() {
        api.respond("auth_qq_exchange", auth("QQ 登录成功", "qq-token"))
        waitFor(ApiFixture.NOTICE)
        // The deep link carries the code in its query. Robolectric records the intent the callback
        // starts instead of launching it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("shuizurili://auth/qq?code=qq-code-1"))
        val callback = Robolectric.buildActivity(QqAuthCallbackActivity::class.java, link).setup().get()
        // The callback brings MainActivity back to the front with a new intent.
        val back = shadowOf(callback).nextStartedActivity
        val launch = context.intent
        try {
            // Delivering that intent to the running MainActivity makes it exchange the code and
            // open the signed-in centre.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(context, back)
            waitFor("QQ 登录成功")
            waitFor("会员 ID 1007")
            // The code travels as exchange_code in the form.
            assertEquals("qq-code-1", api.requests("auth_qq_exchange").single().form()["exchange_code"])
            assertEquals("qq-token", storedToken)
        } finally {
            // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
            context.intent = launch
        }
    }
}

/*
 * UI tests of MainActivity's shell: the bottom bar switches tabs, an open About section closes on
 * an edge swipe or back press, pull-to-refresh asks for home again, and a newer release is
 * offered, downloaded and handed to the installer. The ApiFixture rule serves the data, and the
 * newerRelease rule adds update answers for the tests that need them. The compose rule launches
 * the activity last. Each test first waits for the home notice or the update dialog, moving the
 * paused main looper as it polls.
 */
package ink.sandu.rili

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val api = ApiFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The update test needs the newer release answered before the activity starts.
    private val newerRelease = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Keyed on the test method's name, so in this class only
                // newerReleaseShowsTheDialogAndDownloadsTheApk gets the update answer. Its apk_url
                // points back at the fixture server with action=apk, so the download is answered
                // and recorded as the apk action.
                if (description.methodName.startsWith("newerRelease")) {
                    val apkUrl = api.server.url("/shuizurili.apk").newBuilder().addQueryParameter("action", "apk").build()
                    api.respond(
                        "update",
                        """{"ok":true,"action":"update","has_update":true,"release":{"version_name":"9.9.9",""" +
                            """"version_code":999,"message":"修复若干问题","change_log":["日历更快"],"apk_url":"$apkUrl"}}"""
                    )
                    api.respond("apk", APK)
                }
                base.evaluate()
            }
        }
    }

    /**
     * Order matters: api starts the server whose URL newerRelease reads, and both run before
     * compose launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(newerRelease).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Robolectric's clock stands still unless moved, and the splash and the refresh indicator wait
    // on it for a minimum time; in a warm JVM the data arrives before that time is up.
    private fun await(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun waitFor(text: String) = await { shown(text) }

    /**
     * Matches only the selectable bar item, since the header repeats the label as plain text.
     */
    private fun tab(tab: AppTab) = compose.onNode(hasText(tab.label) and isSelectable())

    @Test
    fun eachTabOfTheBarOpensItsTab() {
        waitFor(ApiFixture.NOTICE)
        for (t in listOf(AppTab.CALENDAR, AppTab.ZEDAY, AppTab.CONVERT, AppTab.ABOUT, AppTab.HOME)) {
            tab(t).performClick()
            compose.waitForIdle()
            tab(t).assertIsSelected()
            // The bar item and the header title.
            assertTrue(t.label, compose.onAllNodesWithText(t.label).fetchSemanticsNodes().size >= 2)
            // The notice belongs to the home tab, so it shows exactly when t is HOME.
            assertEquals(t.label, t == AppTab.HOME, shown(ApiFixture.NOTICE))
        }
        tab(AppTab.ABOUT).performClick()
        waitFor("意见反馈")
    }

    @Test
    fun edgeSwipeAndBackLeaveAnOpenSectionForTheAboutTabThenHome() {
        waitFor(ApiFixture.NOTICE)
        tab(AppTab.ABOUT).performClick()
        waitFor("意见反馈")

        compose.onNodeWithContentDescription("打开菜单").performClick()
        // Choosing a section from the menu replaces the About list, which hides its feedback
        // entry.
        compose.onNode(hasText(AboutSection.DISCLAIMER.label) and isSelectable()).performClick()
        await { !shown("意见反馈") }
        // A drag from the edge that goes mostly upward is a scroll, not a step back.
        compose.onRoot().performTouchInput {
            // Starts 4 px from the left edge at the bottom, with a net movement of 100 px right
            // against 400 px up.
            down(Offset(4f, bottom - 4f))
            moveBy(Offset(100f, -100f))
            moveBy(Offset(0f, -300f))
            up()
        }
        compose.waitForIdle()
        assertFalse(shown("意见反馈"))
        compose.onRoot().performTouchInput {
            // From the left edge at mid-height, eight 40 px steps make a 320 px rightward drag
            // with no vertical part, and this does count as a step back.
            down(Offset(4f, centerY))
            repeat(8) { moveBy(Offset(40f, 0f)) }
            up()
        }
        waitFor("意见反馈")

        compose.onNodeWithText(AboutSection.INTRO.label).performClick()
        await { !shown("意见反馈") }
        // Back from an open section returns to the About list and keeps the ABOUT tab. Only the
        // second back, with no section open, goes home.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("意见反馈")
        tab(AppTab.ABOUT).assertIsSelected()

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(ApiFixture.NOTICE)
        tab(AppTab.HOME).assertIsSelected()
    }

    @Test
    fun pullToRefreshAsksTheServerAgain() {
        waitFor(ApiFixture.NOTICE)
        assertEquals(1, api.requests("home").size)
        // Home must be fetched a second time, not just redrawn from the state already held.
        compose.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        await { api.requests("home").size == 2 }
        waitFor(ApiFixture.NOTICE)
    }

    @Test
    fun newerReleaseShowsTheDialogAndDownloadsTheApk() {
        waitFor("发现新版本 9.9.9")
        // The unknown-sources hint stays absent until an install is attempted.
        assertFalse(shown("请先允许安装未知应用，返回后再点立即更新"))
        compose.onNodeWithText("立即更新").performClick()
        // Robolectric does not allow installs from unknown sources, so the settings screen opens.
        waitFor("请先允许安装未知应用，返回后再点立即更新")
        val app = RuntimeEnvironment.getApplication()
        // The first tap saved the fixture's bytes under filesDir/updates, in a file named with the
        // release's version name, and the view model reports full progress.
        assertEquals(APK, File(app.filesDir, "updates/shuizurili-9.9.9.apk").readText())
        val vm = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        assertEquals(100, vm.state.updateDownloadProgress)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Once installs are allowed, the finished download opens the installer without a new request.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("立即更新").performClick()
        waitFor("正在打开安装界面")
        // The installer intent is ACTION_VIEW with the APK MIME type and a URI from the app's
        // FileProvider authority.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ink.sandu.rili.fileprovider", install.data?.authority)
        assertEquals(1, api.requests("apk").size)
    }

    private companion object {
        /**
         * Served as the apk body and compared with the saved file, so any text works here.
         */
        const val APK = "PK-not-really-an-apk-but-bytes"
    }
}

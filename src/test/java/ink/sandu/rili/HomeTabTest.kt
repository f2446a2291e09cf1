/*
 * Drives MainActivity through its home tab against the ApiFixture server. The first screen shows
 * today, the notice and only the visible article. An article opens and closes, and the article's
 * share poster is written, saved to the gallery and sent to a share target that is not installed.
 * The RuleChain starts the fixture before the compose rule launches the activity and stops it
 * afterwards.
 */
package ink.sandu.rili

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    private val api = ApiFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    /**
     * True when at least one node shows the text. Fetching nodes instead of asserting lets await
     * poll without throwing.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    // Robolectric's clock stands still unless moved, and the splash waits on it for a minimum time.
    private fun await(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun openArticle() {
        await { shown(ApiFixture.ARTICLE) }
        // The article can lie below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText(ApiFixture.ARTICLE).performScrollTo().performClick()
        await { shown(ApiFixture.ARTICLE_TEXT) }
    }

    @Test
    fun homeShowsTodayAndTheVisibleArticleWhichOpensAndCloses() {
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        // substring is used because the date appears inside longer text.
        await { shown(today, substring = true) && shown(ApiFixture.ARTICLE) }
        assertTrue(shown(ApiFixture.NOTICE))
        assertTrue(shown("水历三月初八"))
        assertFalse(shown(ApiFixture.HIDDEN_ARTICLE))

        openArticle()
        // The open article replaces the home content, so the notice stays hidden until the close
        // button is pressed.
        assertFalse(shown(ApiFixture.NOTICE))
        compose.onNodeWithContentDescription("关闭文章").performClick()
        await { shown(ApiFixture.NOTICE) }
        assertFalse(shown(ApiFixture.ARTICLE_TEXT))
    }

    @Test
    fun posterIsWrittenSavedToTheGalleryAndSharingToAMissingAppSaysSo() {
        openArticle()
        compose.onNodeWithText("生成分享海报").performScrollTo().performClick()
        await { shown("海报预览") }
        val poster = File(compose.activity.cacheDir, "posters/article_1.png")
        assertTrue(poster.length() > 0)

        compose.onNodeWithText("保存").performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("海报已保存到相册", ShadowToast.getTextOfLatestToast())
        // Saving goes through MediaStore: exactly one insert into external images, filed under the
        // relative path Pictures/水族日历.
        val insert = shadowOf(compose.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/水族日历", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

        // No app for that share target is installed under Robolectric, so the tap ends in a toast
        // instead of starting another app.
        compose.onNodeWithText("微信").performClick()
        compose.waitForIdle()
        assertEquals("未检测到微信，请先安装微信后再分享", ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Checks the first launch of MainActivity against ApiFixture. Once the splash ends, home shows the
 * server's notice and article but not the hidden one, and the app reports its launch with its
 * package name. The RuleChain starts the fixture before the compose rule launches the activity.
 */
package ink.sandu.rili

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val api = ApiFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    // Robolectric's clock only moves when told to, and the splash waits on it for its minimum time.
    private fun await(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    @Test
    fun startShowsHomeWithServerContentAfterSplash() {
        await { compose.onAllNodesWithText(ApiFixture.NOTICE).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(ApiFixture.ARTICLE).assertExists()
        compose.onNodeWithText(ApiFixture.HIDDEN_ARTICLE).assertDoesNotExist()
        // The launch report can arrive after home is drawn, so it is awaited. single() then also
        // checks that it was sent exactly once.
        await { api.requests("app_launch").isNotEmpty() }
        assertEquals("ink.sandu.rili", api.requests("app_launch").single().form()["package_name"])
    }
}

package ink.sandu.rili

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val api = ApiFixture()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    @Test
    fun startShowsHomeWithServerContentAfterSplash() {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(ApiFixture.NOTICE).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(ApiFixture.ARTICLE).assertExists()
        compose.onNodeWithText(ApiFixture.HIDDEN_ARTICLE).assertDoesNotExist()
        compose.waitUntil(5_000) { api.requests("app_launch").isNotEmpty() }
        assertEquals("ink.sandu.rili", api.requests("app_launch").single().form()["package_name"])
    }
}

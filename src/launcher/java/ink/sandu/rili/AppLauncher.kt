/*
 * Starts MainActivity inside a Robolectric test, waits until the first screen's text stops
 * changing, prints that text and saves a PNG of the window. The test runs on a 400×800dp xhdpi
 * screen with native graphics, so views really draw into the bitmap. `start` steps the main looper
 * in a loop, and each pass reads the Compose semantics tree through `findRoot` and `texts`. The
 * loop ends when at least three strings have stayed the same for 2 seconds, or after 30 seconds.
 */
package ink.sandu.rili

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import ink.sandu.rili.keystore.AndroidKeyStoreStub
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The start command: runs MainActivity against `rili.baseUrl`, prints the screen's text and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        // The keystore stub is installed before the activity is built, so it is in place when the
        // activity starts.
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val decor = activity.window.decorView
        // The first screen has loaded once its text has stayed the same for a while after the splash.
        var text = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val deadline = stableSince + 30_000
        // The loop goes on while the deadline has not passed and either fewer than three strings
        // were found or the text changed less than 2 seconds ago. For example, if the text last
        // changes at 5s and then holds at three or more strings, the loop ends at about 7s.
        while (System.currentTimeMillis() < deadline && (text.size < 3 || System.currentTimeMillis() - stableSince < 2_000)) {
            // Each pass moves the main looper forward 100ms, which runs pending frames and posted
            // work, then sleeps 50ms of real time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
            val now = findRoot(decor)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
            // Any change resets the stability timer, so a screen that keeps changing runs until
            // the 30-second deadline.
            if (now != text) stableSince = System.currentTimeMillis()
            text = now
        }
        println(text.joinToString("\n", "---- screen text ----\n", "\n---------------------"))
        // The bitmap takes the decor view's size after layout and is drawn in software through the
        // view's own draw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    /**
     * Depth-first search of the view tree that returns the first view that is a ViewRootForTest
     * (the Compose host), or null if there is none.
     */
    private fun findRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findRoot(it) }

    /**
     * Pre-order walk of the unmerged semantics tree: a node's own Text values come first, then its
     * children's in order. Nodes without text add nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}

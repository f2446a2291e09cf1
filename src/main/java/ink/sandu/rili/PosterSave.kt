/*
 * Saves a poster file to the gallery on the IO dispatcher, then shows a short toast saying whether
 * it worked.
 */
package ink.sandu.rili

import android.content.Context
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePosterAndToast(context: Context, file: File) {
    val saved = withContext(Dispatchers.IO) {
        saveImageToGallery(context, file)
    }
    // The toast runs back on the caller's dispatcher once withContext returns.
    Toast.makeText(
        context,
        if (saved) "海报已保存到相册" else "保存失败，请稍后重试",
        Toast.LENGTH_SHORT
    ).show()
}

/*
 * Turns an article into a shareable PNG poster and handles saving and sharing it.
 * `makeArticlePoster` runs `drawArticlePoster` on the IO dispatcher and puts the file and its
 * width-to-height ratio into caller state. Either way it then clears the caller's in-progress
 * flag. `saveImageToGallery` copies a finished poster into the shared Pictures collection through
 * MediaStore. `sharePosterFileToPackage` sends it to one named app through a FileProvider URI. The
 * small composables supply the icons and buttons of the poster preview.
 */
package ink.sandu.rili

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import ink.sandu.rili.data.ArticleItem
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On failure, no poster is set and a toast is shown. making is set back to false after success and
 * failure alike, so the caller should set it to true before calling.
 */
internal suspend fun makeArticlePoster(
    context: Context,
    article: ArticleItem,
    siteName: String,
    poster: MutableState<Pair<File, Float>?>,
    making: MutableState<Boolean>
) {
    // The Toast runs after withContext returns, so it is on the caller's dispatcher, not on IO.
    runCatching { withContext(Dispatchers.IO) { drawArticlePoster(context, article, siteName) } }
        .onSuccess { poster.value = it }
        .onFailure { Toast.makeText(context, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show() }
    making.value = false
}

/** Draws the article as a PNG under cacheDir/posters and returns the file with width / height. */
internal fun drawArticlePoster(context: Context, article: ArticleItem, siteName: String): Pair<File, Float> {
    // The poster is a fixed 1080px wide and its height grows with the text. The margin leaves
    // 920px for text.
    val width = 1080
    val margin = 80
    fun layout(text: String, size: Float, color: Int, bold: Boolean): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            isFakeBoldText = bold
        }
        // Each block wraps at 920px with 1.3× line spacing, so a long title spreads over several
        // lines and adds to the height.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width - margin * 2)
            .setLineSpacing(0f, 1.3f)
            .build()
    }
    // With a blank summary, the HTML body is stripped to plain text and cut to its first 120
    // characters.
    val summaryText = article.summary.ifBlank {
        HtmlCompat.fromHtml(article.contentHtml, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim().take(120)
    }
    // Each block is paired with the gap in pixels left below it: 48 after the title, 96 after the
    // summary, 16 after the site name, none after the date.
    val blocks = listOf(
        layout(article.title, 64f, 0xFF12323A.toInt(), true) to 48,
        layout(summaryText, 40f, 0xFF3D5A62.toInt(), false) to 96,
        layout(siteName, 36f, 0xFF0E7C86.toInt(), true) to 16,
        layout(article.publishedAt.ifBlank { LocalDate.now().toString() }, 32f, 0xFF7A8C90.toInt(), false) to 0
    )
    // Height is both margins plus every block and gap. For example, block heights 170, 208, 47 and
    // 42 give 160 + 467 + 160 = 787px.
    val height = margin * 2 + blocks.sumOf { (block, gap) -> block.height + gap }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(0xFFF4FAFA.toInt())
    // A 16px band in the site-name colour runs across the top edge.
    canvas.drawRect(0f, 0f, width.toFloat(), 16f, Paint().apply { color = 0xFF0E7C86.toInt() })
    var top = margin.toFloat()
    // Each block is drawn with the canvas moved to its own top and restored afterwards. top then
    // moves down by the block's height plus its gap.
    blocks.forEach { (block, gap) ->
        canvas.save()
        canvas.translate(margin.toFloat(), top)
        block.draw(canvas)
        canvas.restore()
        top += block.height + gap
    }
    // The file name comes from the article id, so drawing the same article again overwrites its
    // earlier poster.
    val dir = File(context.cacheDir, "posters").apply { mkdirs() }
    val file = File(dir, "article_${article.id}.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The pixels are freed once the PNG is written, because only the file is returned.
    bitmap.recycle()
    // The ratio is width over height, e.g. 1080 / 787 ≈ 1.37.
    return file to width.toFloat() / height
}

@Composable
internal fun PosterCloseIcon(palette: AppPalette) {
    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = palette.primaryDark)
}

@Composable
internal fun PosterSaveIcon(palette: AppPalette) {
    Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(28.dp), tint = palette.primary)
}

@Composable
internal fun ArticleWechatIcon() {
    Image(painterResource(R.drawable.wechat_logo), contentDescription = null, modifier = Modifier.size(28.dp))
}

@Composable
internal fun ArticleQqIcon() {
    Image(painterResource(R.drawable.qq_logo), contentDescription = null, modifier = Modifier.size(28.dp))
}

/**
 * The icon sits centred in a 36dp box above the label. Clipping before clickable keeps the ripple
 * inside the rounded corners.
 */
@Composable
internal fun PosterPreviewButton(
    text: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { icon() }
        Text(text, color = LocalAppPalette.current.text, fontSize = 13.sp)
    }
}

/**
 * Returns true only when the copy and, on Android 10 and later, the clearing of the pending flag
 * both succeed. A failed insert returns false without writing anything. Below Android 10, no
 * folder or pending flag is set.
 */
internal fun saveImageToGallery(context: Context, file: File): Boolean {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/水族日历")
            // Pending keeps the gallery from showing the entry before its bytes are written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    // A thrown error and a null URI both count as a failed insert.
    val uri = runCatching { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
        ?: return false
    val written = runCatching {
        val output = resolver.openOutputStream(uri) ?: error("no output stream")
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The pending flag is cleared inside the same runCatching, so a failure here also
            // counts as a failed write and the entry is deleted.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
    }
    // A half-written entry would show up as a broken image, so it is removed.
    if (written.isFailure) runCatching { resolver.delete(uri, null, null) }
    return written.isSuccess
}

/**
 * The target app is checked before any URI is made, so a missing app shows missingMessage and
 * nothing is granted. The authority must match the app's declared FileProvider.
 */
internal fun sharePosterFileToPackage(context: Context, file: File, packageName: String, missingMessage: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        setPackage(packageName)
    }
    if (intent.resolveActivity(context.packageManager) == null) {
        Toast.makeText(context, missingMessage, Toast.LENGTH_SHORT).show()
        return
    }
    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "ink.sandu.rili.fileprovider", file))
    // The read grant lets the receiving app open the content URI without storage permission.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, missingMessage, Toast.LENGTH_SHORT).show()
    }
}

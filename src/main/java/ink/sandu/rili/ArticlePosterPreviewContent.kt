/*
 * Shows a preview of a poster image that is already saved as a file, with actions to save it or
 * share it. The header row's close button calls the dismiss callback. The middle area shows the
 * image at the poster's aspect ratio and scrolls vertically. The bottom row holds three
 * fixed-width buttons. Save runs in a coroutine on the caller's scope. The WeChat and QQ buttons
 * share the same file directly on click, each aimed at its own app package.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor value is fixed for the life of the instance, so a different poster needs a new
 * instance. aspectRatio must be greater than zero, because Modifier.aspectRatio rejects zero or
 * negative ratios.
 */
internal class ArticlePosterPreviewContent(
    private val palette: AppPalette,
    private val onDismiss: () -> Unit,
    private val aspectRatio: Float,
    private val file: File,
    private val scope: CoroutineScope,
    private val context: Context
) {
    /**
     * Must be called from within a Column-capable composition, because the preview Box uses
     * weight, which only exists in ColumnScope.
     */
    @Composable
    operator fun invoke() {
        // 海报预览：标题栏、预览图与保存、微信、QQ 分享入口。
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题栏：左侧“海报预览”，右侧关闭。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "海报预览",
                    color = palette.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only calls onDismiss. Actually hiding this content is left to whoever supplied
                // the callback.
                IconButton(onClick = onDismiss) {
                    PosterCloseIcon(palette)
                }
            }
            // 预览区：按海报比例显示图片，可纵向滚动。
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The Box around this image uses weight(1f), so it takes the height left over
                // between the header and the buttons, and the buttons stay on screen. The height
                // is width divided by aspectRatio: a 360dp-wide image with ratio 0.5 is 720dp
                // tall, and verticalScroll lets the user reach the part below the fold.
                AsyncImage(
                    model = file,
                    contentDescription = "海报预览",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(aspectRatio)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.FillWidth
                )
            }
            // 底部按钮栏：保存本地 + 微信 + QQ 三键分享，居中一排。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each button is 82dp wide with 8dp gaps, so the row is 3 × 82 + 2 × 8 = 262dp,
                // centred. remember keeps one onClick lambda across recompositions until scope,
                // context or file changes.
                PosterPreviewButton(
                    text = "保存",
                    icon = { PosterSaveIcon(palette) },
                    onClick = remember(scope, context, file) {
                        {
                            // The save runs in a coroutine on the supplied scope, so it follows
                            // that scope's lifetime and is not tied to this composable.
                            scope.launch {
                                savePosterAndToast(context, file)
                            }
                        }
                    },
                    modifier = Modifier.width(82.dp)
                )
                PosterPreviewButton(
                    text = "微信",
                    icon = { ArticleWechatIcon() },
                    onClick = remember(context, file) {
                        {
                            // This call runs synchronously on the click. The package name picks
                            // WeChat as the share target, and the message is the text tied to
                            // WeChat not being installed.
                            sharePosterFileToPackage(
                                context = context,
                                file = file,
                                packageName = "com.tencent.mm",
                                missingMessage = "未检测到微信，请先安装微信后再分享"
                            )
                        }
                    },
                    modifier = Modifier.width(82.dp)
                )
                PosterPreviewButton(
                    text = "QQ",
                    icon = { ArticleQqIcon() },
                    onClick = remember(context, file) {
                        {
                            // This is the same flow as the WeChat button, with the QQ package name
                            // and its own missing-app text.
                            sharePosterFileToPackage(
                                context = context,
                                file = file,
                                packageName = "com.tencent.mobileqq",
                                missingMessage = "未检测到 QQ，请先安装 QQ 后再分享"
                            )
                        }
                    },
                    modifier = Modifier.width(82.dp)
                )
            }
        }
    }
}

/*
 * Draws a 30dp outlined image icon, tinted with the palette's primary colour and described as
 * "预览海报" for accessibility. The palette is fixed when the object is built, and invoke() must run
 * during composition.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ArticleSharePanelIcon(
    private val palette: AppPalette
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Image,
            contentDescription = "预览海报",
            modifier = Modifier.size(30.dp),
            tint = palette.primary
        )
    }
}

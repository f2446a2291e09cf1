/*
 * Lays out the inside of a row-based avatar button: an 18 dp image icon, a 6 dp gap, and a text
 * label that shows an uploading message while busy.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AvatarButtonContent(
    busy: Boolean,
) {
    // With no content description, accessibility services read only the text label.
    Icon(Icons.Outlined.Image, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(if (busy) "正在上传" else "更换头像")
}

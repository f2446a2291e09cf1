/*
 * Header row with a title that takes all the width left over and, when a menu callback is given, a
 * menu icon button at the end; passing null leaves the title alone in the row.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TopHeader(title: String, onOpenLink: (String) -> Unit, onOpenMenu: (() -> Unit)? = null) {
    val palette = LocalAppPalette.current
    // The 48.dp minimum keeps the row at least that high even when only the title is shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = palette.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The button exists only when a callback is passed, and tapping it calls that callback
        // directly.
        if (onOpenMenu != null) {
            IconButton(onClick = onOpenMenu) {
                Icon(Icons.Outlined.Menu, contentDescription = "打开菜单", tint = palette.primary)
            }
        }
    }
}

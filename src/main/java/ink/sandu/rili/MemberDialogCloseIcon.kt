/*
 * Draws the outlined close icon for member dialogs, tinted with the palette's dark primary color
 * and labeled "关闭" for accessibility.
 */
package ink.sandu.rili

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun memberDialogCloseIcon(palette: AppPalette) {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "关闭",
        tint = palette.primaryDark
    )
}

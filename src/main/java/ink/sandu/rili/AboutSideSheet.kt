/*
 * Draws the About menu as a modal panel on the right edge over a dimmed scrim, listing every
 * AboutSection with its icon and label. It has no state of its own. The caller decides visibility
 * and the active section, and hears about taps through onSelectSection and onDismiss. Tapping the
 * scrim calls onDismiss. Choosing a row only reports the section and does not close the sheet.
 */
package ink.sandu.rili

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AboutSideSheet(
    visible: Boolean,
    activeSection: AboutSection?,
    onSelectSection: (AboutSection) -> Unit,
    onDismiss: () -> Unit
) {
    // When hidden, the sheet leaves composition entirely, with no exit animation.
    if (!visible) return
    val palette = LocalAppPalette.current
    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim comes first, so the panel draws on top of it. matchParentSize makes the scrim
        // cover the whole screen without taking part in sizing the box.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.32f))
                .clickable(onClickLabel = "关闭", onClick = onDismiss)
        )
        // Surface swallows touches, so taps on the panel's empty space do not reach the scrim.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(280.dp),
            shape = RoundedCornerShape(topStart = 24.dp, bottomStart = 24.dp),
            color = palette.surfaceStrong,
            contentColor = palette.text
        ) {
            // statusBarsPadding keeps the title below the status bar, because the panel fills the
            // full height.
            Column(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    AppTab.ABOUT.label,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Rows follow the enum's declaration order. A null activeSection highlights no
                // row.
                AboutSection.entries.forEach { section ->
                    val selected = section == activeSection
                    val tint = if (selected) palette.primary else palette.text
                    // The row is clipped before its background and selectable, so both the
                    // highlight and the touch ripple have rounded corners. Tapping the
                    // already-selected row still calls onSelectSection.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (selected) palette.accentSoft else Color.Transparent)
                            .selectable(selected = selected, onClick = { onSelectSection(section) })
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The icon has no description because the label text next to it names the
                        // row.
                        Icon(section.icon, contentDescription = null, tint = tint)
                        Text(section.label, color = tint)
                    }
                }
            }
        }
    }
}

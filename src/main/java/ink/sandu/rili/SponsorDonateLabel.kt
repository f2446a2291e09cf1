/*
 * Renders one fixed, bold label at 19sp in the palette's on-primary color, for use inside a Row's
 * content.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class SponsorDonateLabel(
    private val palette: AppPalette
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The on-primary color keeps the label readable when it sits on a primary-colored
        // container.
        Text("赞助", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = palette.onPrimary)
    }
}

/*
 * Fixed set of five app tabs, each pairing a Chinese label with a Material outlined icon.
 */
package ink.sandu.rili

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order of entries, so reordering these lines
 * changes both.
 */
enum class AppTab(
    val label: String,
    val icon: ImageVector,
) {
    HOME("首页", Icons.Outlined.Home),
    CALENDAR("日历表", Icons.Outlined.CalendarMonth),
    ZEDAY("黄道吉日", Icons.Outlined.EventAvailable),
    CONVERT("日历转换", Icons.Outlined.SwapHoriz),
    ABOUT("我的", Icons.Outlined.Person),
}

/*
 * Gives each section of the about screen a fixed label and a Material outlined icon; declaration
 * order sets the order of entries, starting with INTRO and ending with VERSION.
 */
package ink.sandu.rili

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.ui.graphics.vector.ImageVector

enum class AboutSection(
    val label: String,
    val icon: ImageVector
) {
    INTRO("关于我们", Icons.Outlined.Info),
    SPONSOR("赞助我们", Icons.Outlined.VolunteerActivism),
    DISCLAIMER("免责声明", Icons.Outlined.Policy),
    PRIVACY("隐私协议", Icons.Outlined.FavoriteBorder),
    CONTACT("联系我们", Icons.Outlined.MailOutline),
    /**
     * Shares the Info icon with INTRO, so only the label tells these two apart.
     */
    VERSION("版本信息", Icons.Outlined.Info),
}

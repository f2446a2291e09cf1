/*
 * Services tab: a scrollable column of entry cards built from an AboutResponse, holding the member
 * center, feedback and article submission, one row per about section, optional community and web
 * links, and footer text. Tapping feedback or submission replaces the whole list with that
 * submission page through the local page string, and that page's back action returns to the list.
 * About sections are reported upward through onSelectSection, and links leave through onOpenLink.
 * The link card and the footer appear only for non-blank values.
 */
package ink.sandu.rili

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.AboutResponse

@Composable
internal fun ServicesTab(
    about: AboutResponse,
    scrollState: ScrollState,
    onSelectSection: (AboutSection) -> Unit,
    onOpenLink: (String) -> Unit
) {
    // "feedback" or "article" shows that submission page in place of the list.
    var page by remember { mutableStateOf("") }
    // Any page value other than the two names shows the list. Because page is a plain remember,
    // the tab reopens on the list after it leaves composition.
    when (page) {
        "feedback" -> FeedbackSubmissionPage(onBack = { page = "" })
        "article" -> ArticleSubmissionPage(onBack = { page = "" })
        else -> Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val palette = LocalAppPalette.current
            MemberCenterEntry()
            GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 6.dp)) {
                ServiceEntry("意见反馈", Icons.Outlined.Feedback) { page = "feedback" }
                ServiceEntry("我要投稿", Icons.Outlined.Edit) { page = "article" }
            }
            GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 6.dp)) {
                // One row per AboutSection entry, in declaration order, each using that section's
                // own label and icon.
                AboutSection.entries.forEach { section ->
                    ServiceEntry(section.label, section.icon) { onSelectSection(section) }
                }
            }
            val qqGroup = about.qqGroup
            val website = about.support.website
            val downloadPage = about.support.downloadPage
            // The card is drawn only if at least one link is non-blank, so a response without
            // links leaves no empty card.
            if (qqGroup.joinUrl.isNotBlank() || website.isNotBlank() || downloadPage.isNotBlank()) {
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 6.dp)) {
                    if (qqGroup.joinUrl.isNotBlank()) {
                        // A blank title falls back to the default join label.
                        ServiceEntry(qqGroup.title.ifBlank { "加入QQ群" }, Icons.Outlined.Groups) {
                            onOpenLink(qqGroup.joinUrl)
                        }
                    }
                    if (website.isNotBlank()) {
                        ServiceEntry("官方网站", Icons.Outlined.Language) { onOpenLink(website) }
                    }
                    if (downloadPage.isNotBlank()) {
                        // The website and download page rows share one icon; only their labels
                        // tell them apart.
                        ServiceEntry("下载页面", Icons.Outlined.Language) { onOpenLink(downloadPage) }
                    }
                }
            }
            // The footer is skipped entirely when its text is blank, so no empty padded line
            // remains.
            if (about.support.footerText.isNotBlank()) {
                Text(
                    about.support.footerText,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    color = palette.subtle,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * A full-width tappable row with an icon, a label that takes the remaining width, and a trailing
 * arrow.
 */
@Composable
private fun ServiceEntry(label: String, icon: ImageVector, onClick: () -> Unit) {
    val palette = LocalAppPalette.current
    // clickable comes before padding, so the touch area and ripple also cover the padded space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icons have no content description; the label text is what accessibility services
        // read.
        Icon(icon, contentDescription = null, tint = palette.primary, modifier = Modifier.size(22.dp))
        Text(label, modifier = Modifier.weight(1f), color = palette.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = palette.muted)
    }
}

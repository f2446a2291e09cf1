/*
 * Serializable home response grouping status, server time, site summary, today's info, notice,
 * latest articles and links.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode instead of failing.
 */
@Serializable
data class HomeResponse(
    val ok: Boolean = false,
    val action: String = "",
    @SerialName("server_time") val serverTime: String = "",
    val site: SiteSummary = SiteSummary(),
    val today: DayInfo = DayInfo(),
    val notice: String = "",
    @SerialName("latest_articles") val latestArticles: List<ArticleItem> = emptyList(),
    val links: LinkSet = LinkSet(),
)

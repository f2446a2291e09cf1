/*
 * Holds the decoded about-page reply, where every field has a default so that keys missing from
 * the JSON fall back to empty values or default-built nested info objects instead of failing to
 * decode.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AboutResponse(
    val ok: Boolean = false,
    val action: String = "",
    @SerialName("site_intro") val siteIntro: List<String> = emptyList(),
    @SerialName("site_intro_html") val siteIntroHtml: String = "",
    @SerialName("qq_group") val qqGroup: QqGroupInfo = QqGroupInfo(),
    val support: SupportInfo = SupportInfo(),
    val release: ReleaseInfo = ReleaseInfo(),
    val sponsorship: SponsorshipInfo = SponsorshipInfo()
)

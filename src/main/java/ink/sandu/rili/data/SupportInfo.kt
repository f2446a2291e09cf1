package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 支持/下载信息字段 */
@Serializable
data class SupportInfo(
    val website: String = "",
    @SerialName("download_page") val downloadPage: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("footer_text") val footerText: String = ""
)

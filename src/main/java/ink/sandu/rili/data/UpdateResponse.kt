package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 更新检查接口响应 */
@Serializable
data class UpdateResponse(
    val ok: Boolean = false,
    val action: String = "",
    val release: ReleaseInfo = ReleaseInfo(),

    @SerialName("client_version_code") val clientVersionCode: Int = 0,
    @SerialName("has_update") val hasUpdate: Boolean = false,
    @SerialName("force_update") val forceUpdate: Boolean = false
)

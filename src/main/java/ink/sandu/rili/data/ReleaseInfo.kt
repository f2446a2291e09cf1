/*
 * Holds one release record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object lacking any key still decodes: missing numbers
 * become 0 (check_interval_hours becomes 6), flags false, lists empty and text empty.
 */
@Serializable
data class ReleaseInfo(
    @SerialName("app_name") val appName: String = "",
    @SerialName("package_name") val packageName: String = "",
    @SerialName("version_name") val versionName: String = "",
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("min_supported_code") val minSupportedCode: Int = 0,
    @SerialName("force_update") val forceUpdate: Boolean = false,
    @SerialName("publish_time") val publishTime: String = "",
    val message: String = "",
    @SerialName("change_log") val changeLog: List<String> = emptyList(),
    @SerialName("apk_url") val apkUrl: String = "",
    @SerialName("detail_url") val detailUrl: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    @SerialName("splash_image_url") val splashImageUrl: String = "",
    @SerialName("check_interval_hours") val checkIntervalHours: Int = 6
)

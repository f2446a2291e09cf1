package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/**
 * 服务器天气 API 响应。
 */
@Serializable
data class WeatherResponse(
    val ok: Boolean = false,
    val place: String = "",
    val temperature: Double? = null,
    val apparent: Double? = null,
    val humidity: Double? = null,
    val weatherText: String = "",
    val updatedAt: String = "",
    /** 当天最高温。null 表示拿不到。 */
    val high: Double? = null,
    /** 当天最低温。null 表示拿不到。 */
    val low: Double? = null,
    /** 风速文字。空串 = 没拿到。 */
    val windSpeed: String = "",
    /** 风向文字。空串 = 没拿到。 */
    val windDirection: String = "",
)

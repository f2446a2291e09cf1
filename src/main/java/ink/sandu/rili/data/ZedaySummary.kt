/*
 * Models a summary record read from JSON with snake_case keys.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode instead of failing.
 */
@Serializable
data class ZedaySummary(
    @SerialName("start_date")
    val startDate: String = "",
    @SerialName("end_date")
    val endDate: String = "",
    @SerialName("scanned_days")
    val scannedDays: Int = 0,
    @SerialName("recommended_count")
    val recommendedCount: Int = 0
)

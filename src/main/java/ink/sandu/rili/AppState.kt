/*
 * Immutable snapshot of the app's screen data: one nullable response per feature, plus flags and
 * messages for loading, errors, the update download and sponsor orders. As a data class it
 * compares by value and is changed through copy.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AboutResponse
import ink.sandu.rili.data.CalendarResponse
import ink.sandu.rili.data.ConvertResponse
import ink.sandu.rili.data.HomeResponse
import ink.sandu.rili.data.SponsorOrderResponse
import ink.sandu.rili.data.UpdateResponse
import ink.sandu.rili.data.WeatherResponse
import ink.sandu.rili.data.ZedayAlmanac
import ink.sandu.rili.data.ZedayResponse

/**
 * Every field has a default, so AppState() is the start state: no data loaded, HOME tab selected
 * and isLoading true.
 */
data class AppState(
    val home: HomeResponse? = null,
    val calendar: CalendarResponse? = null,
    val zeday: ZedayResponse? = null,
    val almanacsByDate: Map<String, ZedayAlmanac> = emptyMap(),
    val convert: ConvertResponse? = null,
    val about: AboutResponse? = null,
    val weather: WeatherResponse? = null,
    val update: UpdateResponse? = null,
    val updateChecked: Boolean = false,
    val updateCheckError: String? = null,
    val updateDownloadProgress: Int? = null,
    val updateDownloadMessage: String? = null,
    val updateDownloadError: String? = null,
    val downloadedUpdatePath: String? = null,
    val sponsorOrder: SponsorOrderResponse? = null,
    val sponsorLoading: Boolean = false,
    val sponsorMessage: String? = null,
    val zedayLoading: Boolean = false,
    val zedayError: String? = null,
    val zedayLinkedDate: String? = null,
    val selectedTab: AppTab = AppTab.HOME,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val startupStartedAt: Long? = null,
    val startupDebugLines: List<String> = emptyList(),
)

/*
 * Sends a best-effort launch report on a background IO coroutine scope. reportLaunch builds device
 * info through analyticsDevice, then passes it with build and OS version data to
 * AppRepository.reportAppLaunch. The install id is kept in private shared preferences so later
 * launches reuse it.
 */
package ink.sandu.rili.analytics

import android.content.Context
import android.os.Build
import ink.sandu.rili.BuildConfig
import ink.sandu.rili.data.AppRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppAnalyticsReporter {
    private const val PREFS_NAME = "app_analytics"
    private const val INSTALL_ID_KEY = "install_id"
    /**
     * SupervisorJob keeps one failed report from cancelling the shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun reportLaunch(context: Context) {
        // Only the application context is captured, so the coroutine holds no short-lived
        // activity.
        val appContext = context.applicationContext
        scope.launch {
            // Launch reporting is best-effort; any failure is swallowed.
            runCatching {
                val device = analyticsDevice(appContext)
                val repository = AppRepository()
                repository.reportAppLaunch(
                    device.installId,
                    "ink.sandu.rili",
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE,
                    Build.VERSION.RELEASE.orEmpty(),
                    Build.VERSION.SDK_INT,
                    device.deviceModel,
                )
            }
        }
    }

    internal fun analyticsDevice(context: Context): AnalyticsDevice {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The first call stores a random UUID with apply(); later calls read it back.
        val installId = preferences.getString(INSTALL_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { generated ->
                preferences.edit().putString(INSTALL_ID_KEY, generated).apply()
            }
        // Blank parts are dropped, so manufacturer "" and model "X1" give "X1" with no leading
        // space.
        val deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        return AnalyticsDevice(installId = installId, deviceModel = deviceModel)
    }

    internal data class AnalyticsDevice(
        val installId: String,
        val deviceModel: String,
    )
}

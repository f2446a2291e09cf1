/*
 * Hosts the app's single Compose screen. onCreate notes a start time, reports a launch and builds
 * a view model whose token provider reads the member session store. Three effects react to view
 * model state: one logs and reports time to first content once loading ends, one raises an update
 * dialog and notification when an update is found, and one switches to the About tab while a
 * member-center request is pending. onCreate, onNewIntent and that effect share the request flag,
 * so an intent arriving while the activity runs takes the same path. RiliScreen receives the state
 * and forwards each user action to a view model method.
 */
package ink.sandu.rili

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.sandu.rili.analytics.AppAnalyticsReporter
import ink.sandu.rili.ui.theme.ShuiZuRiLiTheme
import ink.sandu.rili.update.UpdateManager

class MainActivity : ComponentActivity() {
    // Set by the "open_member_center" intent extra; consumed once the About tab has been selected.
    private var openMemberCenterRequest by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before super.onCreate so the logged startup total also covers framework setup
        // and the first composition.
        val activityStartAt = System.currentTimeMillis()
        Log.d("ShuiZuStartup", "activity_onCreate_start")
        super.onCreate(savedInstanceState)
        // A missing intent or extra yields false, and "== true" turns the nullable result into a
        // plain Boolean.
        openMemberCenterRequest = intent?.getBooleanExtra("open_member_center", false) == true
        AppAnalyticsReporter.reportLaunch(this)
        enableEdgeToEdge()
        setContent {
            ShuiZuRiLiTheme {
                // The view model reads the member token from the session store on demand.
                val vm: MainViewModel = viewModel(factory = viewModelFactory {
                    initializer {
                        MainViewModel(updateAuthTokenProvider = {
                            MemberSessionStore.token(applicationContext)
                        })
                    }
                })
                // Keyed on the activity, so the same manager is kept across recompositions instead
                // of being rebuilt.
                val updateManager = remember(this) { UpdateManager(this) }
                val showUpdateDialog = remember { mutableStateOf(false) }
                val firstContentLogged = remember { mutableStateOf(false) }

                // firstContentLogged is both a key and a guard, so the report fires only for the
                // first non-loading state. For example, if loading goes true then false, it logs
                // once, and later refreshes never log again.
                LaunchedEffect(vm.state, firstContentLogged.value) {
                    if (!vm.state.isLoading && !firstContentLogged.value) {
                        firstContentLogged.value = true
                        val totalMs = System.currentTimeMillis() - activityStartAt
                        Log.d("ShuiZuStartup", "first_content_ready total=${totalMs}ms")
                        vm.recordFirstContentReady(totalMs)
                        // Tells the system the activity is fully drawn, for startup timing.
                        reportFullyDrawn()
                    }
                }

                // Re-runs whenever the update result changes. A result without hasUpdate leaves
                // the dialog flag as it was.
                LaunchedEffect(vm.state.update) {
                    val update = vm.state.update
                    if (update?.hasUpdate == true) {
                        showUpdateDialog.value = true
                        updateManager.notifyUpdate(
                            "发现新版本 ${update.release.versionName}",
                            update.release.message,
                            update.release.apkUrl,
                        )
                    }
                }

                LaunchedEffect(openMemberCenterRequest) {
                    if (openMemberCenterRequest) {
                        vm.select(AppTab.ABOUT)
                        // Reset after the tab switch so the effect can run again when onNewIntent
                        // sets the flag back to true.
                        openMemberCenterRequest = false
                    }
                }

                RiliScreen(
                    state = vm.state,
                    onLoadCalendar = vm::loadCalendar,
                    onLoadCalendarAlmanac = vm::loadCalendarAlmanacForDate,
                    onLoadZeday = vm::loadZeday,
                    onSelectDate = vm::openZedayForDate,
                    onCalendarDateSelect = vm::openCalendarForDate,
                    onConvertSolar = vm::convertSolar,
                    onConvertLunar = vm::convertLunar,
                    onRefreshUpdate = vm::refreshUpdate,
                    onCreateSponsorOrder = vm::createSponsorOrder,
                    onRefreshSponsorStatus = vm::refreshSponsorStatus,
                    onClearSponsorOrder = vm::clearSponsorOrder,
                    onSelectTab = vm::select,
                    onRefreshAll = vm::refreshAll,
                    onRefreshIfDateChanged = vm::refreshIfDateChanged,
                    onEnsureZedayLoaded = vm::ensureZedayLoaded,
                    onEnsureAboutLoaded = vm::ensureAboutLoaded,
                    onEnsureUpdateLoaded = vm::ensureUpdateLoaded,
                    showUpdateDialog = showUpdateDialog.value,
                    onShowUpdateDialogChange = { showUpdateDialog.value = it },
                    onDownloadUpdate = { vm.downloadAndInstallUpdate(this, it) },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        // Only a true extra sets the flag, and an absent extra never clears a request that is
        // still pending.
        if (intent.getBooleanExtra("open_member_center", false)) {
            openMemberCenterRequest = true
        }
    }
}

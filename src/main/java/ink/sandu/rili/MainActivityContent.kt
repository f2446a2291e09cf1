package ink.sandu.rili

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import ink.sandu.rili.update.UpdateManager

internal class MainActivityContent(
    private val activity: MainActivity,
    private val activityStartAt: Long
) {
    @Composable
    fun Content() {
        // The view model reads the member token from the session store on demand.
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MainViewModel(tokenProvider = {
                    MemberSessionStore.token(activity.applicationContext)
                }) as T
            }
        }
        // The factory is used only when no MainViewModel exists yet for this owner.
        val model: MainViewModel = viewModel(factory = factory)
        val updateManager = remember { UpdateManager(activity) }
        // rememberSaveable keeps both flags across activity recreation, so a shown dialog or an
        // elapsed delay is not reset.
        var showUpdateDialog by rememberSaveable { mutableStateOf(false) }
        var minimumDelayPassed by rememberSaveable { mutableStateOf(false) }

        // Re-runs each time the activity's request value changes.
        LaunchedEffect(activity.openMemberCenterRequest) {
            openMemberCenterEffect(activity, model)
        }

        // Restarts whenever hasUpdate changes, including while update is still null.
        LaunchedEffect(model.state.update?.hasUpdate) {
            // Getter and setter lambdas let the effect read and write the current flag rather than
            // a value captured when it launched.
            updateCheckEffect(model, updateManager, { showUpdateDialog }, { showUpdateDialog = it })
        }

        LaunchedEffect(model.state.isLoading) {
            loadingEffect(model, activityStartAt, activity, { minimumDelayPassed }, { minimumDelayPassed = it })
        }

        AppScreen(
            state = model.state,
            onTabSelected = model::selectTab,
            onOpenProfile = model::openProfile,
            onCloseProfile = model::closeProfile,
            onSubmit = model::submit,
            onEventCancel = model::cancelPreview,
            onMemberPoll = model::pollPayment,
            onMonthChange = model::setMonth,
            onCalendarScroll = model::scrollMonth,
            onSelectDate = model::selectDate,
            onSearch = model::setQuery,
            onFilterChange = model::setFilter,
            onProfileSave = model::saveProfile,
            onCheckUpdate = model::checkUpdate,
            onDownloadUpdate = { model.downloadAndInstallUpdate(activity, it) },
            onSubscribeClick = model::submitSubscription,
            onMemberSwitchMode = model::setMemberMode,
            onMemberLogout = model::logout,
            onOpenUrl = { url ->
                try {
                    // Starting ACTION_VIEW throws ActivityNotFoundException when no installed app
                    // handles the URL; the catch shows a short toast instead.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "未找到可打开该链接的应用", Toast.LENGTH_SHORT).show()
                }
            },
            showUpdateDialog = showUpdateDialog,
            onDismissUpdateDialog = {
                showUpdateDialog = false
            },
        )
    }
}

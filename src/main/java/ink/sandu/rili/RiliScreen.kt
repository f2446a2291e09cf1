/*
 * Top-level composable of the main screen: it keeps the navigation state that lives only in the UI
 * (a forward stack of snapshots, the about sheet flag, the open about section and the open
 * article), loads tab data when a page needs it, and passes all of it to AppScreenContent along
 * with the callbacks it receives. Data comes in through AppState and goes out through the callback
 * parameters. Changing the tab or section triggers loading and a scroll reset. A lifecycle resume
 * triggers a date check. Back presses unwind the local navigation state through openPreviousPage
 * before the system handles them.
 */
package ink.sandu.rili

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ink.sandu.rili.data.ArticleItem
import ink.sandu.rili.data.ReleaseInfo

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RiliScreen(
    state: AppState,
    onLoadCalendar: (Int, Int) -> Unit,
    onLoadCalendarAlmanac: (String) -> Unit,
    onLoadZeday: (ZedayForm) -> Unit,
    onSelectDate: (String) -> Unit,
    onCalendarDateSelect: (String) -> Unit,
    onConvertSolar: (String, String) -> Unit,
    onConvertLunar: (Int, Int, Int, Boolean) -> Unit,
    onRefreshUpdate: () -> Unit,
    onCreateSponsorOrder: (String, String, String) -> Unit,
    onRefreshSponsorStatus: (String) -> Unit,
    onClearSponsorOrder: () -> Unit,
    onSelectTab: (AppTab) -> Unit,
    onRefreshAll: () -> Unit,
    onRefreshIfDateChanged: () -> Unit,
    onEnsureZedayLoaded: () -> Unit,
    onEnsureAboutLoaded: () -> Unit,
    onEnsureUpdateLoaded: () -> Unit,
    showUpdateDialog: Boolean,
    onShowUpdateDialogChange: (Boolean) -> Unit,
    onDownloadUpdate: (ReleaseInfo) -> Unit,
) {
    val context = LocalContext.current
    val palette = LocalAppPalette.current
    val density = LocalDensity.current
    // The snapshots here are shared with AppScreenContent and openPreviousPage, and while the
    // stack is non-empty the back handler stays enabled.
    val forwardStack = remember { mutableStateListOf<AppNavSnapshot>() }
    // This and the next two values are not part of AppState, so they reset if RiliScreen leaves
    // composition; any one of them being set enables the back handler.
    val showAboutSheetState = remember { mutableStateOf(false) }
    val activeAboutSectionState = remember { mutableStateOf<AboutSection?>(null) }
    val activeArticleState = remember { mutableStateOf<ArticleItem?>(null) }
    // The indicator follows state.isRefreshing, and a completed pull calls onRefreshAll.
    val pullRefreshState = rememberPullRefreshState(state.isRefreshing, onRefreshAll)
    val contentScrollState = rememberScrollState()
    // Keyed on palette, so the three-stop gradient is rebuilt only when the palette changes, not
    // on every recomposition.
    val bg = remember(palette) {
        Brush.verticalGradient(listOf(palette.backgroundTop, palette.backgroundMid, palette.backgroundBottom))
    }
    // The pixel values depend on screen density: at density 3.0, 28.dp is 84px and the 72.dp below
    // is 216px.
    val edgeWidthPx = with(density) { 28.dp.toPx() }
    val swipeTriggerPx = with(density) { 72.dp.toPx() }

    val openLink: (String) -> Unit = { url ->
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles
            // ACTION_VIEW for the URI; that case shows a short toast instead of crashing, and
            // other exceptions are not caught here.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "未找到可打开该链接的应用", Toast.LENGTH_SHORT).show()
        }
    }

    // Zeday, about and update are not needed on the first screen, so they are asked for only when
    // a page shows them.
    LaunchedEffect(state.selectedTab) {
        // Only ZEDAY and ABOUT trigger a load. The effect restarts on every tab change, so coming
        // back to a tab calls its ensure callback again.
        when (state.selectedTab) {
            AppTab.ZEDAY -> onEnsureZedayLoaded()
            AppTab.ABOUT -> onEnsureAboutLoaded()
            else -> Unit
        }
    }
    // Keyed on the open section, so it runs whenever a section opens or closes; only VERSION asks
    // for update info.
    LaunchedEffect(activeAboutSectionState.value) {
        if (activeAboutSectionState.value == AboutSection.VERSION) onEnsureUpdateLoaded()
    }
    // All pages share one scroll state, so a newly shown page starts at its top.
    LaunchedEffect(state.selectedTab, activeAboutSectionState.value, activeArticleState.value) {
        // scrollTo suspends, which is why it runs inside LaunchedEffect; it also runs once on
        // first composition.
        contentScrollState.scrollTo(0)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is registered once per lifecycle owner, and reading through this holder lets it
    // always call the newest onRefreshIfDateChanged without being re-added.
    val currentRefreshIfDateChanged = rememberUpdatedState(onRefreshIfDateChanged)
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to an already resumed lifecycle replays ON_RESUME, so this fires once
        // right after registration as well as on every later resume.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentRefreshIfDateChanged.value()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect must end with a dispose result; this one is given the owner and
        // observer and runs when the owner changes or the screen leaves composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Back is intercepted only when something local can be unwound or the tab is not HOME, and
    // never while loading. Otherwise the press goes on to the next handler, so on the home tab
    // with nothing open the system default applies.
    BackHandler(
        enabled = !state.isLoading && (
            showAboutSheetState.value ||
                activeArticleState.value != null ||
                activeAboutSectionState.value != null ||
                forwardStack.isNotEmpty() ||
                state.selectedTab != AppTab.HOME
            )
    ) {
        openPreviousPage(forwardStack, onSelectTab, showAboutSheetState, activeAboutSectionState, activeArticleState)
    }

    // AppScreenContent returns a composable lambda that is invoked at once. canPullRefresh is off
    // during loading, while the pull state itself only follows isRefreshing.
    AppScreenContent(
        bg = bg,
        pullRefreshState = pullRefreshState,
        canPullRefresh = !state.isLoading,
        state = state,
        forwardStack = forwardStack,
        edgeWidthPx = edgeWidthPx,
        swipeTriggerPx = swipeTriggerPx,
        showAboutSheetState = showAboutSheetState,
        activeAboutSectionState = activeAboutSectionState,
        onSelectTab = onSelectTab,
        activeArticleState = activeArticleState,
        onOpenLink = openLink,
        palette = palette,
        showUpdateDialog = showUpdateDialog,
        onDismissUpdateDialog = { onShowUpdateDialogChange(false) },
        onDownloadUpdate = onDownloadUpdate,
        onRefresh = onRefreshAll,
        contentScrollState = contentScrollState,
        onCheckUpdate = onRefreshUpdate,
        onCreateSponsorOrder = onCreateSponsorOrder,
        onRefreshSponsorStatus = onRefreshSponsorStatus,
        onClearSponsorOrder = onClearSponsorOrder,
        onLoadCalendar = onLoadCalendar,
        onLoadCalendarAlmanacForDate = onLoadCalendarAlmanac,
        onOpenZedayForDate = onSelectDate,
        onLoadZeday = onLoadZeday,
        onOpenCalendarForDate = onCalendarDateSelect,
        onConvertSolar = onConvertSolar,
        onConvertLunar = onConvertLunar
    )()
}

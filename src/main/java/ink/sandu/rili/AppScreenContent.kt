/*
 * Draws the app's main screen and turns a left-edge swipe into back navigation. AppScreenContent
 * receives the app state, the shared navigation states and every action callback from its caller,
 * and holds no state of its own. Each call to invoke lays out a background, then shows the splash,
 * the error card or the page chosen from the open section, the open article and the selected tab.
 * It then adds the tab bar, the About side sheet, the pull-to-refresh indicator and the update
 * dialog on top. Tab, section, article and gesture changes write to the shared MutableState values
 * and forward stack, and reading those values in invoke makes the screen recompose.
 */
package ink.sandu.rili

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue

import ink.sandu.rili.data.ArticleItem
import ink.sandu.rili.data.ReleaseInfo

/**
 * A composable function object: calling it renders the screen from the constructor's state and
 * callbacks. Navigation lives in forwardStack, showAboutSheetState, activeAboutSectionState and
 * activeArticleState. edgeWidthPx and swipeTriggerPx are pixel sizes that the back swipe compares
 * against raw pointer positions and travel.
 */
@OptIn(ExperimentalMaterialApi::class)
internal class AppScreenContent(
    private val bg: Brush,
    private val pullRefreshState: PullRefreshState,
    private val canPullRefresh: Boolean,
    private val state: AppState,
    private val forwardStack: SnapshotStateList<AppNavSnapshot>,
    private val edgeWidthPx: Float,
    private val swipeTriggerPx: Float,
    private val showAboutSheetState: MutableState<Boolean>,
    private val activeAboutSectionState: MutableState<AboutSection?>,
    private val onSelectTab: (AppTab) -> Unit,
    private val activeArticleState: MutableState<ArticleItem?>,
    private val onOpenLink: (String) -> Unit,
    private val palette: AppPalette,
    private val showUpdateDialog: Boolean,
    private val onDismissUpdateDialog: () -> Unit,
    private val onDownloadUpdate: (ReleaseInfo) -> Unit,
    private val onRefresh: () -> Unit,
    private val contentScrollState: ScrollState,
    private val onCheckUpdate: () -> Unit,
    private val onCreateSponsorOrder: (String, String, String) -> Unit,
    private val onRefreshSponsorStatus: (String) -> Unit,
    private val onClearSponsorOrder: () -> Unit,
    private val onLoadCalendar: (Int, Int) -> Unit,
    private val onLoadCalendarAlmanacForDate: (String) -> Unit,
    private val onOpenZedayForDate: (String) -> Unit,
    private val onLoadZeday: (ZedayForm) -> Unit,
    private val onOpenCalendarForDate: (String) -> Unit,
    private val onConvertSolar: (String, String) -> Unit,
    private val onConvertLunar: (Int, Int, Int, Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Modifier order matters. systemGestureExclusion asks the system not to claim edge
        // gestures over this box, so the left-edge swipe can reach the handler. pullRefresh
        // listens only while canPullRefresh is true. The pointerInput keys restart the gesture
        // coroutine whenever loading, tab, sheet, section, article or stack size changes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemGestureExclusion()
                .background(bg)
                .pullRefresh(pullRefreshState, enabled = canPullRefresh)
                .pointerInput(
                    state.isLoading,
                    state.selectedTab,
                    showAboutSheetState.value,
                    activeAboutSectionState.value,
                    activeArticleState.value,
                    forwardStack.size
                ) {
                    // A horizontal swipe that starts at the left edge goes back one page.
                    awaitEachGesture {
                        // requireUnconsumed = false lets a touch count even when a child such as a
                        // list or button has already consumed the down, so the edge swipe still
                        // starts over interactive content.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Only the x position is checked, so a touch anywhere down the left strip
                        // of width edgeWidthPx qualifies.
                        val startedFromEdge = down.position.x <= edgeWidthPx
                        // Back is possible only when there is something to leave: an open article,
                        // an open About section, a non-empty forward stack or a tab other than
                        // HOME. On HOME with nothing open, the gesture is ignored.
                        val canSwipeBack = activeArticleState.value != null ||
                            activeAboutSectionState.value != null ||
                            forwardStack.isNotEmpty() ||
                            state.selectedTab != AppTab.HOME
                        // Swipes are also ignored while the splash is showing, because there is no
                        // page to go back from.
                        if (startedFromEdge && canSwipeBack && !state.isLoading) {
                            // Travel is summed from the first down, so the rightward total can
                            // shrink if the finger moves back left.
                            var horizontalDistance = 0f
                            var verticalDistance = 0f
                            while (true) {
                                // The Final pass sees each event after children have handled it,
                                // so this handler only watches and does not take scrolling away
                                // from content.
                                val event = awaitPointerEvent(PointerEventPass.Final)
                                // Only the pointer that started the gesture is tracked. If its
                                // change is missing from an event, the gesture is dropped.
                                val activeChange = event.changes.firstOrNull { it.id == down.id } ?: break
                                // Lifting the finger before either threshold is crossed ends the
                                // gesture with no navigation.
                                if (!activeChange.pressed) break
                                val delta = activeChange.positionChange()
                                horizontalDistance += delta.x
                                verticalDistance += delta.y
                                // Fires once net rightward travel passes the trigger and is more
                                // than 1.35 times the vertical total either way. With a trigger of
                                // 80px, 100px right and 60px down (or up) fires, since 60 × 1.35 =
                                // 81 is below 100.
                                if (horizontalDistance > swipeTriggerPx &&
                                    horizontalDistance > verticalDistance.absoluteValue * 1.35f
                                ) {
                                    // openPreviousPage gets the forward stack, the tab callback
                                    // and the three navigation states, so the step back is decided
                                    // there.
                                    openPreviousPage(
                                        forwardStack,
                                        onSelectTab,
                                        showAboutSheetState,
                                        activeAboutSectionState,
                                        activeArticleState
                                    )
                                    // Every change in the triggering event is marked consumed, so
                                    // any later handler that checks consumption sees this movement
                                    // as already used.
                                    event.changes.forEach { change -> change.consume() }
                                    // Leaving the loop after one step back means a single long
                                    // swipe cannot go back more than one page.
                                    break
                                }
                                // A mainly vertical drag gives up the swipe. With a trigger of
                                // 80px, 90px down and 50px right stops tracking, since 50 × 1.55 =
                                // 77.5 is below 90. If net travel is leftward, horizontalDistance
                                // is negative, so any vertical travel past the trigger stops it.
                                if (verticalDistance.absoluteValue > swipeTriggerPx &&
                                    verticalDistance.absoluteValue > horizontalDistance * 1.55f
                                ) {
                                    break
                                }
                            }
                        }
                    }
                }
        ) {
            // First background layer: a faint cyan radial tint centred at 220,220 px with a 1080
            // px radius. It is drawn before the content, so it stays behind it.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF46D5E3).copy(alpha = 0.14f),
                                Color.Transparent
                            ),
                            center = Offset(220f, 220f),
                            radius = 1080f
                        )
                    )
            )
            // Second layer: a 420dp-high wash at the top that fades from faint white through faint
            // cyan to transparent.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.045f),
                                Color(0xFF59D7E4).copy(alpha = 0.025f),
                                Color.Transparent
                            )
                        )
                    )
            )
            // Loading takes priority over an error, and an error takes priority over the normal
            // pages, so only one of the three is shown.
            when {
                state.isLoading -> SplashCover()
                state.error != null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        GlassCard(
                            modifier = Modifier.padding(24.dp),
                            contentPadding = PaddingValues(20.dp)
                        ) {
                            // ErrorContent gets onRefresh, which gives it a way to retry loading
                            // from the error card.
                            ErrorContent(palette, state, onRefresh)
                        }
                    }
                }
                else -> {
                    // about is copied into a local val so the null checks below can smart-cast it.
                    val about = state.about
                    // The 86dp bottom padding leaves room at the bottom, where GlassTabBar is
                    // later aligned over this column.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp)
                            .statusBarsPadding()
                            .padding(top = 14.dp, bottom = 86.dp)
                    ) {
                        // The title is the open section's label when there is one, otherwise the
                        // tab's label. The third argument is a lambda that opens the side sheet
                        // only on the ABOUT tab, and null on every other tab.
                        TopHeader(activeAboutSectionState.value?.label ?: state.selectedTab.label, onOpenLink, if (state.selectedTab == AppTab.ABOUT) { { showAboutSheetState.value = true } } else null)
                        Spacer(Modifier.height(10.dp))
                        when {
                            // A section page needs the about data. The `!!` relies on this branch
                            // having just read the same state value as non-null in this
                            // composition.
                            activeAboutSectionState.value != null && about != null -> {
                                AboutSectionPage(
                                    section = activeAboutSectionState.value!!,
                                    about = about,
                                    scrollState = contentScrollState,
                                    update = state.update,
                                    updateChecked = state.updateChecked,
                                    updateCheckError = state.updateCheckError,
                                    onCheckUpdate = onCheckUpdate,
                                    onDownloadUpdate = onDownloadUpdate,
                                    updateDownloadProgress = state.updateDownloadProgress,
                                    updateDownloadMessage = state.updateDownloadMessage,
                                    updateDownloadError = state.updateDownloadError,
                                    sponsorOrder = state.sponsorOrder,
                                    sponsorLoading = state.sponsorLoading,
                                    sponsorMessage = state.sponsorMessage,
                                    onCreateSponsorOrder = onCreateSponsorOrder,
                                    onRefreshSponsorStatus = onRefreshSponsorStatus,
                                    onClearSponsorOrder = onClearSponsorOrder,
                                    onOpenLink = onOpenLink
                                )
                            }
                            // A section is open but the about data is still null, so a placeholder
                            // holds its place until the data arrives.
                            activeAboutSectionState.value != null -> {
                            DeferredSectionPlaceholder("正在加载内容")
                            }
                            else -> {
                                // This point is reached only when no section is open, so the
                                // selected tab alone picks the page.
                                when (state.selectedTab) {
                                    AppTab.HOME -> {
                                        // HomeTab gets the open article and two lambdas. Opening
                                        // an article clears the forward stack first, so moving
                                        // forward from an earlier back step is no longer possible.
                                        // Closing simply sets the article to null.
                                        HomeTab(
                                            state.home,
                                            state.weather,
                                            state.zeday,
                                            activeArticleState.value,
                                            contentScrollState,
                                            { article ->
                                                forwardStack.clear()
                                                activeArticleState.value = article
                                            },
                                            { activeArticleState.value = null }
                                        )
                                    }
                                    AppTab.CALENDAR -> {
                                        // CalendarTab receives loaders for a month by two Ints and
                                        // for a date string, and a callback to open the ZEDAY view
                                        // for a date, so it can request data and jump between
                                        // tabs.
                                        CalendarTab(
                                            state.calendar,
                                            state.zeday,
                                            state.almanacsByDate,
                                            contentScrollState,
                                            onLoadCalendar,
                                            onLoadCalendarAlmanacForDate,
                                            onOpenZedayForDate
                                        )
                                    }
                                    AppTab.ZEDAY -> {
                                        // The placeholder shows only before any ZEDAY request has
                                        // started: no data, not loading and no error. Once any of
                                        // these is set, ZedayTab renders its own loading or error
                                        // state.
                                        if (state.zeday == null && !state.zedayLoading && state.zedayError == null) {
                                            DeferredSectionPlaceholder("正在准备黄道吉日")
                                        } else {
                                            ZedayTab(
                                                state.zeday,
                                                state.zedayLoading,
                                                state.zedayError,
                                                state.zedayLinkedDate,
                                                contentScrollState,
                                                onLoadZeday,
                                                onOpenCalendarForDate
                                            )
                                        }
                                    }
                                    AppTab.CONVERT -> {
                                        // ConvertTab shares state.zeday and state.almanacsByDate
                                        // with the calendar, and its date-string loader is the
                                        // same onLoadCalendarAlmanacForDate.
                                        ConvertTab(
                                            state.convert,
                                            state.zeday,
                                            state.almanacsByDate,
                                            contentScrollState,
                                            onConvertSolar,
                                            onConvertLunar,
                                            onLoadCalendarAlmanacForDate
                                        )
                                    }
                                    AppTab.ABOUT -> {
                                        if (about != null) {
                                            // Picking a service goes through openSnapshot with an
                                            // ABOUT snapshot for that section, the same path the
                                            // side sheet uses.
                                            ServicesTab(about, contentScrollState, { section ->
                                                openSnapshot(
                                                    forwardStack,
                                                    onSelectTab,
                                                    showAboutSheetState,
                                                    activeAboutSectionState,
                                                    activeArticleState,
                                                    AppNavSnapshot(AppTab.ABOUT, section)
                                                )
                                            }, onOpenLink)
                                        } else {
                                            DeferredSectionPlaceholder("正在准备服务内容")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Switching tabs resets the navigation history; the open article is kept only for other tabs.
            fun selectTab(tab: AppTab) {
                // The HOME and ABOUT branches do the same work. The else branch differs only by
                // leaving activeArticleState untouched.
                when (tab) {
                    AppTab.HOME -> {
                        forwardStack.clear()
                        showAboutSheetState.value = false
                        activeAboutSectionState.value = null
                        activeArticleState.value = null
                        onSelectTab(AppTab.HOME)
                    }
                    AppTab.ABOUT -> {
                        forwardStack.clear()
                        showAboutSheetState.value = false
                        activeAboutSectionState.value = null
                        activeArticleState.value = null
                        onSelectTab(AppTab.ABOUT)
                    }
                    else -> {
                        forwardStack.clear()
                        showAboutSheetState.value = false
                        activeAboutSectionState.value = null
                        onSelectTab(tab)
                    }
                }
            }

            // Handles a choice from the side sheet. CONTACT opens a mail link through onOpenLink
            // instead of a page, and every other section opens as an ABOUT snapshot.
            fun selectSection(section: AboutSection) {
                if (section == AboutSection.CONTACT) {
                    onOpenLink("mailto:contact@mail.example?subject=%E6%B0%B4%E6%97%8F%E6%97%A5%E5%8E%86%E8%81%94%E7%B3%BB")
                } else {
                    openSnapshot(
                        forwardStack,
                        onSelectTab,
                        showAboutSheetState,
                        activeAboutSectionState,
                        activeArticleState,
                        AppNavSnapshot(AppTab.ABOUT, section)
                    )
                }
                // The sheet is closed after either branch, so choosing CONTACT also dismisses it.
                showAboutSheetState.value = false
            }

            if (!state.isLoading) {
                // The bar is always shown once loading ends. The highlight stays on ABOUT while the
                // side sheet or a section page is open.
                val highlightSelectedTab = !showAboutSheetState.value && activeAboutSectionState.value == null
                // onSelect is the local selectTab, so every tab-bar tap resets navigation before
                // calling onSelectTab.
                GlassTabBar(
                    current = if (highlightSelectedTab) state.selectedTab else AppTab.ABOUT,
                    onSelect = ::selectTab,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
            // The side sheet is added only once the about data exists, because its section list
            // comes from it. Children added later in the Box are drawn above earlier ones.
            if (!state.isLoading && state.about != null) {
                AboutSideSheet(
                    visible = showAboutSheetState.value,
                    activeSection = activeAboutSectionState.value,
                    onSelectSection = ::selectSection,
                    onDismiss = { showAboutSheetState.value = false }
                )
            }
            if (!state.isLoading) {
                // The indicator is drawn above the content at the top, and refreshing follows
                // state.isRefreshing.
                PullRefreshIndicator(
                    refreshing = state.isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 6.dp),
                    backgroundColor = palette.surfaceStrong,
                    contentColor = palette.primary
                )
            }
            // Both the caller's showUpdateDialog flag and an update whose hasUpdate is true are
            // needed. When update is null or has no update, nothing is shown, even if the flag is
            // set.
            if (!state.isLoading && showUpdateDialog) {
                state.update?.takeIf { it.hasUpdate }?.let { update ->
                    UpdateDialog(
                        update = update,
                        onDismiss = onDismissUpdateDialog,
                        onDownload = onDownloadUpdate,
                        downloadProgress = state.updateDownloadProgress,
                        downloadMessage = state.updateDownloadMessage,
                        downloadError = state.updateDownloadError
                    )
                }
            }
        }
    }
}

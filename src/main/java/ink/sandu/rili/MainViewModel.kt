/*
 * Holds the app's single Compose-observable state and runs the network loads that fill it.
 * `refreshAll` runs at construction and when the date changes. It loads the home data first, then
 * fetches weather, calendar, conversion, zeday, about and update data at the same time, and holds
 * a minimum splash or refresh delay. It then writes everything in one copy and starts a second
 * deferred pass. The other public methods each launch on `viewModelScope`, run their request on
 * `Dispatchers.IO` and copy the result into `state`; most failures either fall back to offline
 * content or keep the previous value. The three preloading flags stop a second `ensure*` call from
 * starting a duplicate load while one is in flight.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.ConvertResponse
import ink.sandu.rili.data.ReleaseInfo
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class MainViewModel(
    internal val repository: AppRepository = AppRepository(),
    internal val updateAuthTokenProvider: () -> String = { "" }
) : ViewModel() {
    // Each change replaces the whole `AppState` through `copy`, so Compose sees a new reference
    // and recomposes. The setter is internal, so code elsewhere in the module can write it too.
    var state by mutableStateOf(AppState())
        internal set

    // These flags are set before the launch and cleared when its coroutine ends. Calls that arrive
    // in between return at once instead of starting a second request.
    private var preloadingZeday = false
    private var preloadingAbout = false
    private var preloadingUpdate = false

    init {
        // Loading starts as soon as the view model is built, before any screen asks for data.
        refreshAll()
    }

    fun recordFirstContentReady(totalMs: Long) {
        appendStartupDebug("first_content_ready", totalMs)
    }

    fun select(tab: AppTab) {
        state = state.copy(selectedTab = tab)
    }

    fun refreshIfDateChanged() {
        // While a load or refresh is running, this returns at once so repeated checks don't stack
        // concurrent refreshes.
        if (state.isLoading || state.isRefreshing) return

        // Today is taken in the Asia/Shanghai zone whatever the device zone is, as an ISO
        // `yyyy-MM-dd` string to match the home date format.
        val currentDate = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        // A missing or blank home date counts as having no data, so a full refresh runs without
        // comparing dates.
        val homeDate = state.home?.today?.date?.takeIf { it.isNotBlank() }
        if (homeDate == null) {
            refreshAll()
            return
        }

        if (shouldRefreshForDate(homeDate, currentDate)) {
            refreshAll()
        }
    }

    fun refreshAll() {
        viewModelScope.launch {
            // This is an initial load only while both home and calendar are null. After the first
            // attempt, success or fallback, both are set, so later calls count as refreshes.
            val isInitialLoad = state.home == null && state.calendar == null
            val startedAt = System.currentTimeMillis()
            // On an initial load the zero is never read, because `keepRefreshVisible` runs only in
            // the non-initial branches below.
            val refreshStartedAt = if (isInitialLoad) 0L else System.currentTimeMillis()
            state = state.copy(startupStartedAt = startedAt)
            appendStartupDebug("refreshAll:start", 0L)
            val refreshTrace = StartupTrace("refreshAll", startedAt)
            try {
                // 先标记加载或刷新状态
                state = state.copy(
                    isLoading = isInitialLoad,
                    isRefreshing = !isInitialLoad,
                    error = null
                )

                // On the first load a failed home request falls back to offline content, so the
                // later steps always have a today date to work from; a refresh keeps what is shown.
                val home = runCatching {
                    withContext(Dispatchers.IO) {
                        loadHomeResponse(this@MainViewModel)
                    }
                }.getOrElse { if (isInitialLoad) fallbackHomeResponse() else throw it }
                appendStartupDebug("home_ready", System.currentTimeMillis() - startedAt)
                refreshTrace.mark("home_ready")

                // 首屏资料并发请求，单项失败不影响其余
                val (weather, calendar, convert, zeday, about, update) = supervisorScope {
                    // The calendar month comes from the home date. If that date won't parse as
                    // ISO, or the month request fails, an offline calendar built from the same day
                    // is used instead.
                    val today = home.today
                    val weatherJob = async(Dispatchers.IO) { loadWeatherOrNull(this@MainViewModel, home) }
                    val calendarJob = async(Dispatchers.IO) {
                        runCatching {
                            val date = LocalDate.parse(today.date)
                            CalendarLoader(this@MainViewModel, date.year, date.monthValue)()
                        }.getOrElse { fallbackCalendarResponse(today) }
                    }
                    val convertJob = async(Dispatchers.IO) {
                        loadConvertOrFallback(this@MainViewModel, home)
                    }
                    // The zeday, about and calendar jobs catch their own failures. An exception
                    // thrown by any job's helper resurfaces at its await and sends the whole
                    // refresh to the catch block below.
                    val zedayJob = async(Dispatchers.IO) { runCatching { ZedayLoader(this@MainViewModel)() }.getOrNull() }
                    val aboutJob = async(Dispatchers.IO) { runCatching { AboutLoader(this@MainViewModel)() }.getOrNull() }
                    val updateJob = async(Dispatchers.IO) { loadUpdateOrNull(this@MainViewModel) }
                    // The positions must match the order of the destructured names above, since
                    // `Sextuple` is unpacked by position.
                    Sextuple(
                        weatherJob.await(),
                        calendarJob.await(),
                        convertJob.await(),
                        zedayJob.await(),
                        aboutJob.await(),
                        updateJob.await()
                    )
                }
                appendStartupDebug("critical_data_ready", System.currentTimeMillis() - startedAt)
                refreshTrace.mark("critical_data_ready")

                if (isInitialLoad) {
                    // The splash and refresh waits are measured from when this refresh started, so
                    // time already spent on the network counts toward the minimum.
                    keepSplashVisible(startedAt)
                } else {
                    keepRefreshVisible(refreshStartedAt)
                }
                appendStartupDebug("gate_finished", System.currentTimeMillis() - startedAt)
                refreshTrace.mark("gate_finished")

                // A new zeday result replaces the almanac map outright rather than merging into
                // it. If zeday failed, the cached map is kept.
                val almanacs = zeday?.let(::almanacMapFromZeday) ?: state.almanacsByDate
                // Fields not listed here (sponsor, download, zeday-form and update-error fields)
                // keep their values; updateChecked is reset so a manual check must run again.
                state = state.copy(
                    home = home,
                    calendar = calendar,
                    zeday = zeday,
                    almanacsByDate = almanacs,
                    convert = convert,
                    about = about,
                    weather = weather,
                    update = update,
                    updateChecked = false,
                    isLoading = false,
                    isRefreshing = false,
                    startupStartedAt = startedAt
                )
                appendStartupDebug("state_applied", System.currentTimeMillis() - startedAt)
                refreshTrace.finish("state_applied")
                // Zeday, about and update are requested again here, right after being applied;
                // with `force` the update check always reruns.
                refreshDeferredContent(force = true)
            } catch (error: Throwable) {
                // This is reached when the home request fails during a refresh, or when one of the
                // concurrent awaits throws.
                appendStartupDebug("refresh_failed", System.currentTimeMillis() - startedAt)
                refreshTrace.fail(error)
                val fallbackHome = fallbackHomeResponse()
                if (isInitialLoad) {
                    // 首次加载失败时，用离线内容替代
                    keepSplashVisible(startedAt)
                    // This builds a fresh `AppState`, so any field not passed here goes back to
                    // its default. Only the selected tab and the debug lines carry over from
                    // before.
                    state = AppState(
                        home = fallbackHome,
                        calendar = fallbackCalendarResponse(fallbackHome.today),
                        zeday = fallbackZedayResponse(),
                        almanacsByDate = emptyMap(),
                        convert = fallbackConvertResponse(fallbackHome.today),
                        about = fallbackAboutResponse(),
                        selectedTab = state.selectedTab,
                        isLoading = false,
                        isRefreshing = false,
                        error = null,
                        startupStartedAt = startedAt,
                        startupDebugLines = state.startupDebugLines
                    )
                } else {
                    // The refresh indicator gets the same minimum display time even when the
                    // refresh fails.
                    keepRefreshVisible(refreshStartedAt)
                    // 保留现有内容，仅清除加载标记与错误，不替换整个 state
                    state = state.copy(isLoading = false, isRefreshing = false, error = null)
                }
                // After a failed initial load, home is the offline fallback, so the deferred pass
                // still passes its home check and retries the live data.
                refreshDeferredContent(force = true)
            }
        }
    }

    private fun refreshDeferredContent(force: Boolean = false) {
        // Nothing is deferred until some home content exists.
        if (state.home == null) return
        viewModelScope.launch {
            val deferredStartedAt = System.currentTimeMillis()
            val deferredTrace = StartupTrace("deferred_content", System.currentTimeMillis())
            val (zeday, about, update) = supervisorScope {
                val zedayJob = async(Dispatchers.IO) { runCatching { ZedayLoader(this@MainViewModel)() }.getOrNull() }
                val aboutJob = async(Dispatchers.IO) { runCatching { AboutLoader(this@MainViewModel)() }.getOrNull() }
                // Without `force`, the update check runs only if no update info is held yet; the
                // job then just returns null.
                val needsUpdate = force || state.update == null
                val updateJob = async(Dispatchers.IO) {
                    if (needsUpdate) loadUpdateOrNull(this@MainViewModel) else null
                }
                Triple(zedayJob.await(), aboutJob.await(), updateJob.await())
            }
            // State is written only if at least one request succeeded. Each null result keeps its
            // existing field.
            if (zeday != null || about != null || update != null) {
                // New almanac entries are merged into the cache. For a date key present in both,
                // the new value wins; dates only in the cache stay.
                val deferredAlmanacs = zeday?.let(::almanacMapFromZeday).orEmpty()
                state = state.copy(
                    zeday = zeday ?: state.zeday,
                    almanacsByDate = if (deferredAlmanacs.isNotEmpty()) state.almanacsByDate + deferredAlmanacs else state.almanacsByDate,
                    about = about ?: state.about,
                    update = update ?: state.update
                )
            }
            appendStartupDebug(
                "deferred_ready z=${zeday != null} a=${about != null} u=${update != null}",
                System.currentTimeMillis() - deferredStartedAt
            )
            deferredTrace.finish("zeday=${zeday != null},about=${about != null},update=${update != null}")
        }
    }

    fun ensureZedayLoaded() {
        // This returns if zeday data is already present or a preload is running.
        if (state.zeday != null || preloadingZeday) return
        preloadingZeday = true
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    ZedayLoader(this@MainViewModel)()
                }
            }
            // On success, almanac entries from the zeday response are merged into the per-date
            // cache.
            result.onSuccess { zeday ->
                state = state.copy(
                    zeday = zeday,
                    almanacsByDate = state.almanacsByDate + almanacMapFromZeday(zeday)
                )
            }
            // The offline zeday is used only if nothing filled the field while this request ran.
            if (result.isFailure && state.zeday == null) {
                state = state.copy(zeday = fallbackZedayResponse())
            }
            // Clearing the flag after either outcome lets a later call retry when the field is
            // still empty.
            preloadingZeday = false
        }
    }

    fun ensureAboutLoaded() {
        if (state.about != null || preloadingAbout) return
        preloadingAbout = true
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    AboutLoader(this@MainViewModel)()
                }
            }
            result.onSuccess { about ->
                state = state.copy(about = about)
            }
            // The offline about content applies only if nothing filled the field while the request
            // ran.
            if (result.isFailure && state.about == null) {
                state = state.copy(about = fallbackAboutResponse())
            }
            preloadingAbout = false
        }
    }

    fun ensureUpdateLoaded() {
        // On failure `update` stays null, so the next call tries again; there is no offline
        // fallback for update info.
        if (state.update != null || preloadingUpdate) return
        preloadingUpdate = true
        viewModelScope.launch {
            val update = runCatching {
                withContext(Dispatchers.IO) {
                    UpdateLoader(this@MainViewModel)()
                }
            }.getOrNull()
            if (update != null) {
                state = state.copy(update = update)
            }
            preloadingUpdate = false
        }
    }

    // The splash stays up at least 450 ms. For example, a load that took 300 ms waits another 150
    // ms, while one that took 600 ms continues at once.
    private suspend fun keepSplashVisible(startedAt: Long) {
        val elapsed = System.currentTimeMillis() - startedAt
        val remaining = 450L - elapsed
        if (remaining > 0L) delay(remaining)
    }

    // The refresh indicator stays up at least 400 ms. For example, 100 ms of work means a further
    // 300 ms delay.
    private suspend fun keepRefreshVisible(startedAt: Long) {
        val elapsed = System.currentTimeMillis() - startedAt
        val remaining = 400L - elapsed
        if (remaining > 0L) delay(remaining)
    }

    fun loadCalendar(year: Int, month: Int) {
        viewModelScope.launch {
            try {
                val calendar = withContext(Dispatchers.IO) {
                    CalendarLoader(this@MainViewModel, year, month)()
                }
                state = state.copy(calendar = calendar)
            } catch (_: Throwable) {
                // On failure a calendar already shown is kept. The offline calendar is used only
                // when none exists, built from today's home date or the fallback home.
                val today = state.home?.today ?: fallbackHomeResponse().today
                state = state.copy(calendar = state.calendar ?: fallbackCalendarResponse(today))
            }
        }
    }

    fun loadCalendarAlmanacForDate(date: String) {
        // Dates already in the almanac cache are never requested again.
        if (state.almanacsByDate.containsKey(date)) return
        val days = rangeDaysForDate(date)
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    CalendarAlmanacLoader(this@MainViewModel, date, days)()
                }
            }
            // A failed request or a null almanac leaves the cache unchanged, so a later call for
            // the same date tries again.
            result.onSuccess { almanac ->
                if (almanac != null) {
                    state = state.copy(almanacsByDate = state.almanacsByDate + (date to almanac))
                }
            }
        }
    }

    // Inside the lambda, `this` is the view model, which `ConvertSolarRequest` is given to run its
    // request.
    fun convertSolar(date: String, mode: String) = convertWith { ConvertSolarRequest(this, date, mode)() }

    fun convertLunar(year: Int, month: Int, day: Int, isLeap: Boolean) =
        convertWith { repository.loadConvertByLunar(year, month, day, isLeap) }

    // Both conversion entry points share this path, so success and failure are handled the same
    // way for either input.
    private fun convertWith(load: suspend () -> ConvertResponse) {
        viewModelScope.launch {
            try {
                val convert = withContext(Dispatchers.IO) {
                    load()
                }
                state = state.copy(convert = convert)
            } catch (_: Throwable) {
                // The fallback day is taken first from the calendar's selected day, then from
                // home's today, then from the offline home. It is used only if no conversion
                // result exists yet.
                val fallbackDay = state.calendar?.selectedDay ?: (state.home ?: fallbackHomeResponse()).today
                state = state.copy(convert = state.convert ?: fallbackConvertResponse(fallbackDay))
            }
        }
    }

    fun loadZeday(form: ZedayForm) {
        viewModelScope.launch {
            // The loading flag is set and the previous error cleared before the request, so the
            // form shows progress right away.
            state = state.copy(zedayLoading = true, zedayError = null)
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    ZedayFormLoader(this@MainViewModel, form)()
                }
            }
            result.onSuccess { zeday ->
                state = state.copy(zeday = zeday, zedayLoading = false, zedayError = null)
            }
            result.onFailure {
                state = state.copy(
                    zedayLoading = false,
                    zedayError = it.message ?: "吉日查询失败，请稍后重试"
                )
            }
        }
    }

    fun openZedayForDate(date: String) {
        val days = rangeDaysForDate(date)
        // The tab switch and linked date are applied at once, before the zeday query that
        // `loadZeday` launches finishes.
        state = state.copy(
            selectedTab = AppTab.ZEDAY,
            zedayLinkedDate = date
        )
        loadZeday(ZedayForm(rangeDays = days))
    }

    fun openCalendarForDate(date: String) {
        // A date that won't parse as ISO does nothing: the tab stays and no calendar is requested.
        val parsed = runCatching { LocalDate.parse(date) }.getOrNull() ?: return
        state = state.copy(selectedTab = AppTab.CALENDAR)
        loadCalendar(parsed.year, parsed.monthValue)
    }

    fun refreshUpdate() {
        viewModelScope.launch {
            try {
                val update = withContext(Dispatchers.IO) {
                    ink.sandu.rili.refreshUpdate(this@MainViewModel)
                }
                // `updateChecked` is set on success and on failure; on failure the previously held
                // update info stays.
                state = state.copy(update = update, updateChecked = true, updateCheckError = null)
            } catch (error: Throwable) {
                state = state.copy(
                    updateChecked = true,
                    updateCheckError = error.message ?: "检查更新失败，请稍后重试"
                )
            }
        }
    }

    fun downloadAndInstallUpdate(context: Context, release: ReleaseInfo) {
        // A blank download URL is reported through state and nothing is launched.
        if (release.apkUrl.isBlank()) {
            state = state.copy(updateDownloadError = "下载地址为空")
            return
        }
        viewModelScope.launch {
            DownloadAndInstallUpdate(context, this@MainViewModel, release)()
        }
    }

    fun createSponsorOrder(amount: String, nickname: String, remark: String) {
        viewModelScope.launch {
            // Any previous order and message are cleared before the new request, so a stale order
            // can't be shown as the current one.
            state = state.copy(sponsorOrder = null, sponsorLoading = true, sponsorMessage = null)
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    repository.createSponsorOrder(amount, nickname, remark)
                }
            }
            result.onSuccess { order ->
                state = state.copy(
                    sponsorLoading = false,
                    sponsorOrder = order,
                    sponsorMessage = if (order.ok) "订单已创建，正在打开支付宝付款" else order.message
                )
            }
            result.onFailure {
                state = state.copy(
                    sponsorLoading = false,
                    sponsorMessage = it.message ?: "创建赞助订单失败"
                )
            }
        }
    }

    fun refreshSponsorStatus(outTradeNo: String) {
        // A blank trade number is ignored without a request.
        if (outTradeNo.isBlank()) return
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    ink.sandu.rili.refreshSponsorStatus(this@MainViewModel, outTradeNo)
                }
            }
            result.onSuccess { status ->
                val message = when (status.status) {
                    "paid" -> "支付成功，感谢支持"
                    "failed" -> status.message.ifBlank { "订单支付失败" }
                    "closed" -> "订单已关闭"
                    else -> state.sponsorMessage
                }
                // The status response replaces the stored order; a failed status request leaves
                // both fields as they were.
                state = state.copy(sponsorOrder = status, sponsorMessage = message)
            }
        }
    }

    fun clearSponsorOrder() {
        // Only the order and message are cleared. The loading flag is untouched, since every
        // branch of `createSponsorOrder` already resets it.
        state = state.copy(sponsorOrder = null, sponsorMessage = null)
    }

    private fun appendStartupDebug(label: String, elapsedMs: Long? = null) {
        return
    }

}

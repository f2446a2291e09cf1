/*
 * Helpers for the main screen's data. Two date checks decide when today's content must be fetched
 * again and how far ahead a zeday search must reach. One helper merges zeday results into a
 * per-date almanac map. The fallback builders create home, calendar, convert, zeday and about
 * replies from the device clock alone, so the screens still have data to show when requests fail.
 * All "today" values are taken in one fixed zone.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AboutResponse
import ink.sandu.rili.data.CalendarData
import ink.sandu.rili.data.CalendarNav
import ink.sandu.rili.data.CalendarResponse
import ink.sandu.rili.data.ConvertResponse
import ink.sandu.rili.data.DayInfo
import ink.sandu.rili.data.HomeResponse
import ink.sandu.rili.data.ReleaseInfo
import ink.sandu.rili.data.SiteSummary
import ink.sandu.rili.data.ZedayAlmanac
import ink.sandu.rili.data.ZedayResponse
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Generic holder for six values of any types; as a data class it gets equals, copy and componentN,
 * so it can be destructured into six names.
 */
data class Sextuple<A, B, C, D, E, F>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E,
    val sixth: F,
)

/**
 * The fixed zone makes "today" here follow China Standard Time even on a device set to another
 * zone, so offline days and range counts agree with that calendar.
 */
private val APP_ZONE = ZoneId.of("Asia/Shanghai")
/**
 * Starts at Sunday with index 0, which matches the weekIndex rule in offlineDay.
 */
private val WEEK_NAMES = listOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

/**
 * Compares the strings exactly, so the same day written in two formats counts as different and
 * triggers a refresh.
 */
internal fun shouldRefreshForDate(homeDate: String, currentDate: String): Boolean = homeDate != currentDate

/**
 * The zeday search scans forward from today, so the range must reach the date; past or unreadable
 * dates get the shortest range.
 */
internal fun rangeDaysForDate(date: String): Int {
    // An unparseable date falls back to 30 at once, without reading the clock.
    val target = runCatching { LocalDate.parse(date) }.getOrNull() ?: return 30
    // The +1 counts today as part of the range. A date 10 days ahead gives 11, which is raised to
    // 30. A date 400 days ahead gives 401, which is cut to 365. A past date gives 0 or less, which
    // becomes 30.
    val days = ChronoUnit.DAYS.between(LocalDate.now(APP_ZONE), target) + 1
    return days.coerceIn(30L, 365L).toInt()
}

/** Avoid entries go in first, so a date listed under both keeps its recommended almanac. */
internal fun almanacMapFromZeday(zeday: ZedayResponse): Map<String, ZedayAlmanac> =
    (zeday.avoid + zeday.recommended)
        .filter { it.date.isNotBlank() && (it.almanac.yi.isNotEmpty() || it.almanac.ji.isNotEmpty()) }
        .associate { it.date to it.almanac }

// 离线内容：只用设备日期算出公历信息，农历、水历与宜忌留空，待联网后由服务器补全。
private fun offlineDay(date: LocalDate, today: LocalDate): DayInfo {
    // java.time numbers Monday as 1 through Sunday as 7, so % 7 turns Sunday into 0 and leaves the
    // other days as they are. For example, Saturday 6 maps to 星期六.
    val weekIndex = date.dayOfWeek.value % 7
    return DayInfo(
        date = date.toString(),
        year = date.year,
        month = date.monthValue,
        day = date.dayOfMonth,
        week = WEEK_NAMES[weekIndex],
        weekIndex = weekIndex,
        isToday = date == today,
    )
}

/**
 * The offline home reply carries only the site name, a DayInfo for today and a notice telling the
 * user to pull to reload.
 */
internal fun fallbackHomeResponse(): HomeResponse {
    // offlineDay gets the same date twice, so the offline today entry is always flagged as today.
    val today = LocalDate.now(APP_ZONE)
    return HomeResponse(
        site = SiteSummary(name = "水族日历"),
        today = offlineDay(today, today),
        notice = "网络不可用，当前显示离线内容，下拉可重新加载",
    )
}

/**
 * Builds a full month of offline days for the month that contains today.date, with navigation to
 * the months on either side.
 */
internal fun fallbackCalendarResponse(today: DayInfo): CalendarResponse {
    val now = LocalDate.now(APP_ZONE)
    // If the passed date cannot be parsed, the month of the current zoned date is shown instead.
    val day = runCatching { LocalDate.parse(today.date) }.getOrDefault(now)
    val first = day.withDayOfMonth(1)
    // One entry per day of the month. February 2024, for example, gives 29 entries. isToday is
    // tested against now, not against the shown day, so a month other than the current one has no
    // today flag.
    val days = (0 until first.lengthOfMonth()).map { offlineDay(first.plusDays(it.toLong()), now) }
    // Stepping from the first of the month means no day-of-month overflow. From 1 January the
    // previous month is December of the year before, and next is February.
    val previous = first.minusMonths(1)
    val next = first.plusMonths(1)
    // selectedDay uses dayOfMonth - 1 as its index (day 15 gives index 14), which is always in
    // range because days covers that whole month. firstWeek uses the same Sunday-is-0 rule, so a
    // month starting on a Monday gives 1.
    return CalendarResponse(
        calendar = CalendarData(
            year = first.year,
            month = first.monthValue,
            firstWeek = first.dayOfWeek.value % 7,
            length = days.size,
            days = days,
        ),
        selectedDay = days[day.dayOfMonth - 1],
        today = now.toString(),
        navigation = CalendarNav(previous.year, previous.monthValue, next.year, next.monthValue),
    )
}

/**
 * Nothing is converted: the given day is echoed back as the solar-to-shui result for its own date.
 */
internal fun fallbackConvertResponse(today: DayInfo): ConvertResponse =
    ConvertResponse(mode = "solar_to_shui", solarInput = today.date, solarResult = today)

/**
 * An empty zeday reply except for a note that the search needs the network.
 */
internal fun fallbackZedayResponse(): ZedayResponse =
    ZedayResponse(notes = listOf("网络不可用，吉日查询需要联网后使用"))

/**
 * The release info comes from BuildConfig, so the offline about page shows this build's real
 * package, version name and version code.
 */
internal fun fallbackAboutResponse(): AboutResponse = AboutResponse(
    siteIntro = listOf("水族日历提供水历、农历与公历对照，以及黄道吉日查询。当前为离线内容。"),
    release = ReleaseInfo(
        appName = "水族日历",
        packageName = BuildConfig.APPLICATION_ID,
        versionName = BuildConfig.VERSION_NAME,
        versionCode = BuildConfig.VERSION_CODE,
    ),
)

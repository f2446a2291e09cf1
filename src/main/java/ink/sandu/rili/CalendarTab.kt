package ink.sandu.rili

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.CalendarResponse
import ink.sandu.rili.data.DayInfo
import ink.sandu.rili.data.ZedayAlmanac
import ink.sandu.rili.data.ZedayResponse

private val weekdayLabels = listOf("日", "一", "二", "三", "四", "五", "六")

@Composable
internal fun CalendarTab(
    calendar: CalendarResponse?,
    zeday: ZedayResponse?,
    almanacsByDate: Map<String, ZedayAlmanac>,
    scrollState: ScrollState,
    onLoadCalendar: (Int, Int) -> Unit,
    onLoadAlmanacForDate: (String) -> Unit,
    onOpenZedayForDate: (String) -> Unit
) {
    if (calendar == null) {
        DeferredSectionPlaceholder("正在加载日历")
        return
    }
    val palette = LocalAppPalette.current
    val month = calendar.calendar
    val nav = calendar.navigation
    // A new month starts again from the day the server selected for it.
    val selected = remember(month.year, month.month) {
        mutableStateOf<DayInfo?>(calendar.selectedDay.takeIf { it.date.isNotBlank() })
    }
    // firstWeek blank slots put the 1st under its weekday (Sunday first).
    val items: List<DayInfo?> = List(month.firstWeek.coerceIn(0, 6)) { null } + month.days
    val cellHeight = 52.dp
    val rows = (items.size + 6) / 7

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        GlassCard {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = { onLoadCalendar(nav.prevYear, nav.prevMonth) },
                    enabled = nav.prevYear > 0
                ) { Text("上个月") }
                Text(
                    text = "${month.year}年${month.month}月",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    color = palette.text
                )
                TextButton(
                    onClick = { onLoadCalendar(nav.nextYear, nav.nextMonth) },
                    enabled = nav.nextYear > 0
                ) { Text("下个月") }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                weekdayLabels.forEach { label ->
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        fontSize = 12.sp,
                        color = palette.muted
                    )
                }
            }
            // The grid sits inside the tab's scroll, so it gets its full height and no scrolling
            // of its own.
            LazyVerticalGrid(
                columns = GridCells.Fixed(7),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cellHeight * rows),
                userScrollEnabled = false
            ) {
                // Blank slots have no key of their own, so the grid keys items by position.
                items(
                    count = items.size,
                    key = null,
                    contentType = GridContentTypeAt(GridNoKey.INSTANCE, items)
                ) {
                    GridItemContent(items, cellHeight, palette, selected, onLoadAlmanacForDate)(this, it)
                }
            }
        }

        selected.value?.let { day ->
            GlassCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    DayDetailLines(day)
                    YiJiLines(almanacsByDate[day.date] ?: day.almanac)
                    Button(
                        onClick = { onOpenZedayForDate(day.date) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
                    ) { Text("查看吉日") }
                }
            }
        }
    }
}

/** One day's calendar facts; lines without a value are left out. */
@Composable
internal fun DayDetailLines(day: DayInfo) {
    DetailLine("公历", "${day.date} ${day.week}".trim())
    if (day.lunarText.isNotBlank()) DetailLine("农历", day.lunarText)
    if (day.waterText.isNotBlank()) DetailLine("水历", day.waterText)
    if (day.dayGanzhi.isNotBlank()) {
        DetailLine("干支", "${day.yearGanzhi}年 ${day.monthGanzhi}月 ${day.dayGanzhi}日")
    }
    if (day.animal.isNotBlank()) DetailLine("生肖", day.animal)
    if (day.market.isNotBlank()) DetailLine("集市", day.market)
    if (day.solarTerm.isNotBlank()) DetailLine("节气", day.solarTerm)
    if (day.festival.isNotBlank()) DetailLine("节日", day.festival)
}

/** The yi/ji pair shown by the calendar, convert and zeday tabs. */
@Composable
internal fun YiJiLines(almanac: ZedayAlmanac) {
    DetailLine("宜", almanac.yi.joinToString(" ").ifEmpty { "暂无" })
    DetailLine("忌", almanac.ji.joinToString(" ").ifEmpty { "暂无" })
}

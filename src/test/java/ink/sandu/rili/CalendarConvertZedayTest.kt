package ink.sandu.rili

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarConvertZedayTest {
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    private val api = ApiFixture().apply {
        respond("convert", """{"solar_input":"$today","mode":"solar","solar_result":{"date":"$today"},""" +
            """"mode_cards":[{"mode":"solar","title":"公历转农历"},{"mode":"shui","title":"公历转水历"},""" +
            """{"mode":"lunar_to_shui","title":"农历转水历"}]}""")
        respond("zeday", zeday("2030-06-08", "2030-06-09"))
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private fun zeday(good: String, bad: String) = """{"activity_options":[{"value":"jiehun","label":"结婚"},""" +
        """{"value":"hehundinghun","label":"合婚订婚"},{"value":"kaiye","label":"开业"}],""" +
        """"range_options":[{"value":30,"label":"30天"},{"value":90,"label":"90天"}],""" +
        """"hour_options":[{"value":"zi","label":"子时"},{"value":"chou","label":"丑时"}],""" +
        """"recommended":[{"date":"$good","level":"大吉","score":92,"almanac":{"yi":["嫁娶"]},""" +
        """"reasons":{"good":["天德合日"]},"timing":{"good":[{"label":"辰时"}]},"conclusion":"宜办喜事"}],""" +
        """"avoid":[{"date":"$bad","level":"不宜","score":20,"reasons":{"bad":["月破"],"conflict":"冲羊"}}]}"""

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun startAt(tab: String) {
        // The splash waits on the main looper's clock, which Robolectric only moves when told to.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shown(ApiFixture.NOTICE) }
        compose.onAllNodesWithText(tab)[0].performClick()
    }

    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    // The Material picker labels its days in English under Robolectric ("Friday, May 10, 2024"); its
    // dialog window sits off the screen's origin, so taps go in as click actions.
    private fun pickDay(field: String, day: Int): LocalDate {
        val date = today.withDayOfMonth(day)
        click(field)
        compose.onNode(hasText(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH).format(date), substring = true))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("确定").performSemanticsAction(SemanticsActions.OnClick)
        return date
    }

    private fun query(action: String) = api.requests(action).last().requestUrl!!

    @Test
    fun calendarMonthNextMonthMissingYiJiAndZedayJump() {
        startAt("日历表")
        compose.waitUntil(5_000) { shown("${today.year}年${today.monthValue}月") }
        val next = today.withDayOfMonth(1).plusMonths(1)
        val days = (1..next.lengthOfMonth()).joinToString(",") { """{"date":"${next.withDayOfMonth(it)}","day":$it}""" }
        api.respond("calendar", """{"calendar":{"year":${next.year},"month":${next.monthValue},"firstWeek":""" +
            """${next.dayOfWeek.value % 7},"days":[$days]},"selected_day":{"date":"$next","day":1}}""")
        // The start asks for zeday twice (first load and deferred content); the day's yi/ji must come later.
        compose.waitUntil(5_000) { api.requests("zeday").size >= 2 }
        val picked = next.withDayOfMonth(15)
        api.respond("zeday", """{"recommended":[{"date":"$picked","almanac":{"yi":["纳采"],"ji":["开市"]}}]}""")
        val zedayBefore = api.requests("zeday").size

        click("下个月")
        compose.waitUntil(5_000) { shown("${next.year}年${next.monthValue}月") }
        assertEquals(listOf("${next.year}", "${next.monthValue}"), query("calendar").let { listOf(it.queryParameter("year"), it.queryParameter("month")) })
        assertTrue(!shown("纳采"))
        compose.onNodeWithText("15").performClick()
        compose.waitUntil(5_000) { shown("纳采") && shown("开市") }
        assertTrue(api.requests("zeday").size > zedayBefore)

        click("查看吉日")
        compose.waitUntil(5_000) { shown("查询吉日") }
    }

    @Test
    fun convertingAPickedDateShowsTheServersResult() {
        startAt("日历转换")
        compose.waitUntil(5_000) { shown("开始转换") }
        val picked = pickDay(today.toString(), if (today.dayOfMonth == 10) 11 else 10)
        compose.waitUntil(5_000) { shown(picked.toString()) }
        click("公历转水历")
        api.respond("convert", """{"mode":"shui","solar_input":"$picked","solar_result":{"date":"$picked",""" +
            """"lunarText":"腊月初十","waterText":"水历四月初十","almanac":{"yi":["祈福"],"ji":["安葬"]}}}""")
        click("开始转换")
        compose.waitUntil(5_000) { shown("水历四月初十") }
        assertTrue(shown("腊月初十") && shown("祈福") && shown("安葬"))
        assertEquals(listOf("$picked", "shui"), query("convert").let { listOf(it.queryParameter("date"), it.queryParameter("mode")) })
    }

    @Test
    fun convertingALeapLunarDateSendsItAndShowsTheServersResult() {
        startAt("日历转换")
        compose.waitUntil(5_000) { shown("开始转换") }
        click("农历转水历")
        listOf("年" to "2025", "月" to "6", "日" to "1").forEach { (unit, value) ->
            compose.onNode(hasSetTextAction() and hasText(unit)).performTextInput(value)
        }
        compose.onNode(isToggleable()).performClick()
        api.respond("convert", """{"mode":"lunar_to_shui","solar_input":"2025-07-25","solar_result":{"date":"2025-07-25",""" +
            """"waterText":"水历十月初一"},"lunar_result":{"date":"2025-07-25","lunarText":"闰六月初一"}}""")
        click("开始转换")
        compose.waitUntil(5_000) { shown("水历十月初一") && shown("闰六月初一") }
        val sent = query("convert").let { url -> listOf("mode", "lunar_year", "lunar_month", "lunar_day", "lunar_leap").map(url::queryParameter) }
        assertEquals(listOf("lunar_to_shui", "2025", "6", "1", "1"), sent)
    }

    @Test
    fun zedaySearchSendsTheFormShowsResultsErrorsAndOpensTheCalendar() {
        startAt("黄道吉日")
        compose.waitUntil(5_000) { shown("2030-06-08") }
        click("合婚订婚")
        click("30天")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("韦阿妹")
        val birth = pickDay("本人出生日期", 3)
        click("子时", 0)
        compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("蒙阿哥")
        val partnerBirth = pickDay("对方出生日期", 5)
        click("丑时", 1)
        api.respond("zeday", zeday("2030-07-01", "2030-07-02"))
        click("查询吉日")
        compose.waitUntil(5_000) { shown("2030-07-01") && shown("2030-07-02") }
        val sent = query("zeday").let { url -> url.queryParameterNames.associateWith { url.queryParameter(it) } }
        assertEquals(
            mapOf(
                "action" to "zeday", "activity" to "hehundinghun", "range" to "30", "strong_only" to "1",
                "name" to "韦阿妹", "birth_date" to "$birth", "birth_hour" to "zi",
                "partner_name" to "蒙阿哥", "partner_birth_date" to "$partnerBirth", "partner_birth_hour" to "chou"
            ),
            sent
        )
        assertTrue(shown("月破") && shown("冲羊") && shown("宜办喜事") && shown("辰时"))

        api.respond("zeday", "{}", 500)
        click("查询吉日")
        compose.waitUntil(5_000) { shown("HTTP 500") }

        click("2030-07-01")
        compose.waitUntil(5_000) { shown("2030年7月") }
        assertEquals(listOf("2030", "7"), query("calendar").let { listOf(it.queryParameter("year"), it.queryParameter("month")) })
    }
}

package ink.sandu.rili

import ink.sandu.rili.keystore.AndroidKeyStoreStub
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/** The back end for tests: every action answers a small default JSON until [respond] replaces it. */
class ApiFixture : ExternalResource() {
    val server = MockWebServer()
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    private val delays = ConcurrentHashMap<String, Long>()
    private val received = CopyOnWriteArrayList<Pair<String, RecordedRequest>>()
    private var previousBaseUrl: String? = null

    fun respond(action: String, body: String, code: Int = 200) {
        answers[action] = code to body
    }

    /** Holds back each later answer to [action] by [millis]. */
    fun delay(action: String, millis: Long) {
        delays[action] = millis
    }

    fun requests(action: String): List<RecordedRequest> = received.filter { it.first == action }.map { it.second }

    override fun before() {
        AndroidKeyStoreStub.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val action = if (url.encodedPath.endsWith("weather.php")) "weather" else url.queryParameter("action").orEmpty()
                received += action to request
                val (code, body) = answers[action] ?: (200 to defaultBody(action, url))
                return MockResponse().setHeadersDelay(delays[action] ?: 0L, TimeUnit.MILLISECONDS).setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
            }
        }
        server.start()
        previousBaseUrl = System.getProperty("rili.baseUrl")
        System.setProperty("rili.baseUrl", server.url("/").toString())
    }

    override fun after() {
        previousBaseUrl?.let { System.setProperty("rili.baseUrl", it) } ?: System.clearProperty("rili.baseUrl")
        server.shutdown()
    }

    private fun defaultBody(action: String, url: HttpUrl): String = when (action) {
        "home" -> """{"ok":true,"action":"home","site":{"name":"水族日历","subtitle":"水历与农历"},""" +
            """"today":${day(today())},"notice":"$NOTICE","latest_articles":[""" +
            """{"id":1,"title":"$ARTICLE","summary":"寨子里的端节","content_html":"<p>$ARTICLE_TEXT</p>","category":"去哪玩"},""" +
            """{"id":2,"title":"$HIDDEN_ARTICLE","category":"去哪玩","badges":["已结束"]}]}"""
        "calendar" -> {
            val first = LocalDate.of(url.queryParameter("year")!!.toInt(), url.queryParameter("month")!!.toInt(), 1)
            val days = List(first.lengthOfMonth()) { day(first.plusDays(it.toLong())) }
            val (prev, next) = first.minusMonths(1) to first.plusMonths(1)
            val selected = today().takeIf { it.withDayOfMonth(1) == first } ?: first
            """{"ok":true,"action":"calendar","calendar":{"year":${first.year},"month":${first.monthValue},""" +
                """"firstWeek":${first.dayOfWeek.value % 7},"length":${days.size},"days":[${days.joinToString(",")}]},""" +
                """"selected_day":${day(selected)},"today":"${today()}","navigation":{"prev_year":${prev.year},""" +
                """"prev_month":${prev.monthValue},"next_year":${next.year},"next_month":${next.monthValue}}}"""
        }
        else -> """{"ok":true,"action":"$action"}"""
    }

    private fun today() = LocalDate.now(ZoneId.of("Asia/Shanghai"))

    private fun day(d: LocalDate): String {
        val week = d.dayOfWeek.value % 7
        return """{"date":"$d","year":${d.year},"month":${d.monthValue},"day":${d.dayOfMonth},""" +
            """"week":"星期${"日一二三四五六"[week]}","weekIndex":$week,"lunarText":"冬月初八","lunarMonthText":"冬月",""" +
            """"lunarDayText":"初八","waterText":"水历三月初八","dayGanzhi":"甲子","animal":"蛇",""" +
            """"almanac":{"yi":["祭祀","出行"],"ji":["动土"]},"isToday":${d == today()}}"""
    }

    companion object {
        const val NOTICE = "端节期间照常开放"
        const val ARTICLE = "三都水寨一日游"
        const val ARTICLE_TEXT = "沿着都柳江走进水族村寨。"
        const val HIDDEN_ARTICLE = "去年的赛马节"
    }
}

fun RecordedRequest.form(): Map<String, String> = body.clone().readUtf8().split('&').filter { it.isNotEmpty() }
    .associate { pair -> pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } }

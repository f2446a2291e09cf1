/*
 * Checks the data layer against the ApiFixture server: AppRepository's article filter and how it
 * turns HTTP errors, session expiry and bad JSON into exceptions; MainViewModel's start-up
 * loading, almanac cache, date-change refresh, offline fallback and tab keeping; and the
 * MemberSessionStore and SubmissionStorage preferences. Tests queue an answer per action with
 * api.respond before the call that sends it, then read api.requests afterwards. The view model
 * answers asynchronously, so its tests poll with waitFor.
 */
package ink.sandu.rili

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberSessionExpiredException
import ink.sandu.rili.data.MemberUser
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @get:Rule
    val api = ApiFixture()

    private val repository = AppRepository()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

    /**
     * Polls until condition holds and fails after 15 s of wall time. Each round sleeps 20 ms for
     * background requests, then moves the paused main looper 100 ms so that results posted to the
     * main thread, and delayed tasks, get to run.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun zedayWith(date: String, recommendedYi: String, avoidYi: String) =
        """{"ok":true,"recommended":[{"date":"$date","almanac":{"yi":["$recommendedYi"]}}],""" +
            """"avoid":[{"date":"$date","almanac":{"yi":["$avoidYi"]}}]}"""

    @Test
    fun repositoryRules() {
        // Only id 1 survives. Its category matches once trimmed. Id 2 has the same category but a
        // badge that trims to 过期. Id 3 differs only in category.
        api.respond(
            "home",
            """{"latest_articles":[{"id":1,"category":" 去哪玩 "},{"id":2,"category":"去哪玩","badges":[" 过期"]},""" +
                """{"id":3,"category":"资讯"}]}"""
        )
        assertEquals(listOf(1), repository.loadHome().latestArticles.map { it.id })

        // The 500's body message is ignored and the text is just "HTTP 500", whereas the 400 below
        // passes the server's message through.
        api.respond("calendar", """{"message":"坏了"}""", 500)
        assertEquals("HTTP 500", assertThrows(IllegalStateException::class.java) { repository.loadCalendar(2026, 1) }.message)
        api.respond("sponsor_create", """{"message":"金额无效"}""", 400)
        assertEquals("金额无效", assertThrows(IllegalStateException::class.java) { repository.createSponsorOrder("0", "", "") }.message)

        // 401 is a session expiry only for the calls that say so.
        api.respond("auth_login", """{"message":"密码错误"}""", 401)
        // A 401 on login keeps the server's message and is not the expiry subclass.
        val loginError = assertThrows(IllegalStateException::class.java) { repository.loginMember("a", "b", "i") }
        assertFalse(loginError is MemberSessionExpiredException)
        assertEquals("密码错误", loginError.message)
        // An empty 401 body on auth_me yields a fixed expiry text. feedback_submit treats 403 as
        // expiry too, but keeps the server's message.
        api.respond("auth_me", "", 401)
        assertEquals("登录已过期，请重新登录", assertThrows(MemberSessionExpiredException::class.java) { repository.loadMember("t") }.message)
        api.respond("feedback_submit", """{"message":"请先登录"}""", 403)
        assertEquals(
            "请先登录",
            assertThrows(MemberSessionExpiredException::class.java) {
                repository.submitFeedback("bug", "内容很多", "", "id", "15", "x")
            }.message
        )
        // A 200 answer that is not JSON is reported as a format error. The multipart body still
        // labels the image part image/jpeg, although the third argument is empty.
        api.respond("auth_upload_avatar", "not json", 200)
        assertEquals("服务器返回格式错误", assertThrows(IllegalStateException::class.java) {
            repository.uploadMemberAvatar("t", byteArrayOf(1), "")
        }.message)
        assertTrue(api.requests("auth_upload_avatar").single().body.readUtf8().contains("Content-Type: image/jpeg"))
    }

    @Test
    fun almanacSearchPrefersRecommendedAndSkipsEmptyAnswers() {
        // Both lists carry 2030-01-01. The yi comes from the recommended entry, and since it is
        // not empty, one request is enough.
        api.respond("zeday", zedayWith("2030-01-01", "嫁娶", "动土"))
        assertEquals(listOf("嫁娶"), repository.loadAlmanacForDate("2030-01-01", 30)!!.yi)
        assertEquals(1, api.requests("zeday").size)

        // The only entry has no almanac, so null comes back. The first lookup sent one request, so
        // 20 in all means this date cost 19.
        api.respond("zeday", """{"recommended":[{"date":"2030-01-02"}]}""")
        assertNull(repository.loadAlmanacForDate("2030-01-02", 30))
        // Every category is asked before giving up.
        assertEquals(1 + 19, api.requests("zeday").size)
    }

    @Test
    fun viewModelStartFillsStateAndCachesAlmanacs() {
        // Answers are set before the view model exists, because constructing it starts the
        // loading.
        api.respond("zeday", zedayWith("2030-02-02", "出行", "安葬"))
        api.respond("weather", """{"ok":true,"place":"三都","temperature":21.5}""")
        val vm = MainViewModel()
        waitFor { !vm.state.isLoading && vm.state.update != null }
        with(vm.state) {
            assertEquals(ApiFixture.NOTICE, home!!.notice)
            assertEquals(today, calendar!!.selectedDay.date)
            assertEquals("solar_to_shui", api.requests("convert").first().requestUrl!!.queryParameter("mode"))
            assertNotNull(convert)
            assertEquals("三都", weather!!.place)
            assertNotNull(about)
            assertEquals("49", api.requests("update").first().requestUrl!!.queryParameter("version_code"))
            assertEquals(listOf("出行"), almanacsByDate.getValue("2030-02-02").yi)
        }

        // A date already held is not asked again; a new one is fetched once and cached. The start
        // asks for zeday twice (first screen, then the deferred content).
        waitFor { api.requests("zeday").size == 2 }
        // 2030-02-02 is already in almanacsByDate, so this call sends nothing. 2030-03-03 is new
        // and costs one request, making 2 + 1 = 3.
        vm.loadCalendarAlmanacForDate("2030-02-02")
        api.respond("zeday", zedayWith("2030-03-03", "祭祀", "动土"))
        vm.loadCalendarAlmanacForDate("2030-03-03")
        waitFor { vm.state.almanacsByDate.containsKey("2030-03-03") }
        assertEquals(3, api.requests("zeday").size)

        // Same date as the server's today: no refresh.
        vm.refreshIfDateChanged()
        // Gives any refresh the call posted 500 ms to run before home's request count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, api.requests("home").size)
    }

    @Test
    fun refreshWhenHomeDateIsStale() {
        // A home answer dated 2000-01-01 is not today, so refreshIfDateChanged loads home a second
        // time.
        api.respond("home", """{"ok":true,"today":{"date":"2000-01-01"}}""")
        val vm = MainViewModel()
        waitFor { !vm.state.isLoading }
        vm.refreshIfDateChanged()
        waitFor { api.requests("home").size == 2 }
    }

    @Test
    fun offlineContentWhenServerIsUnreachable() {
        // Port 1 on loopback is expected to refuse connections, so every load falls back to
        // content built on the device.
        System.setProperty("rili.baseUrl", "http://127.0.0.1:1/")
        val vm = MainViewModel()
        waitFor { !vm.state.isLoading }
        with(vm.state) {
            assertTrue(home!!.notice.contains("离线"))
            assertEquals(today, home!!.today.date)
            // Every day of the current month is present, e.g. 30 in April or 29 in a leap-year
            // February.
            assertEquals(LocalDate.parse(today).lengthOfMonth(), calendar!!.calendar.days.size)
            assertEquals(today, calendar!!.selectedDay.date)
            assertEquals(today, convert!!.solarResult.date)
            assertNull(weather)
        }
    }

    @Test
    fun aTabChosenWhileARequestRunsIsKept() {
        val vm = MainViewModel()
        waitFor { !vm.state.isLoading && vm.state.update != null }
        // Each answer comes late; the tab chosen meanwhile must outlast it.
        for (action in listOf("calendar", "convert", "update")) api.delay(action, 300)
        // The tab changes while the calendar answer is still 300 ms away. When the answer lands,
        // it must be applied to the newer state, not to the state held when the call began.
        vm.loadCalendar(2030, 1)
        vm.select(AppTab.ABOUT)
        waitFor { vm.state.calendar!!.calendar.year == 2030 }
        assertEquals(AppTab.ABOUT, vm.state.selectedTab)

        api.respond("convert", """{"solar_input":"2030-01-01","solar_result":{"date":"2030-01-01"}}""")
        vm.convertSolar("2030-01-01", "solar_to_shui")
        vm.select(AppTab.CALENDAR)
        waitFor { vm.state.convert!!.solarResult.date == "2030-01-01" }
        assertEquals(AppTab.CALENDAR, vm.state.selectedTab)

        vm.refreshUpdate()
        vm.select(AppTab.CONVERT)
        waitFor { vm.state.updateChecked }
        assertEquals(AppTab.CONVERT, vm.state.selectedTab)
    }

    @Test
    fun memberSessionStore() {
        val prefs = context.getSharedPreferences("member_session", Context.MODE_PRIVATE)
        // A plaintext token under the old key moves on first read. token returns it, the plain key
        // is removed, and token_encrypted holds a different value. A second read still returns the
        // token.
        prefs.edit().putString("token", "legacy-token").apply()
        assertEquals("legacy-token", MemberSessionStore.token(context))
        assertFalse(prefs.contains("token"))
        assertNotEquals("legacy-token", prefs.getString("token_encrypted", ""))
        assertEquals("legacy-token", MemberSessionStore.token(context))

        MemberSessionStore.save(context, "new-token", MemberUser(id = 7, nickname = "阿水"))
        assertEquals("new-token", MemberSessionStore.token(context))
        assertEquals("阿水", MemberSessionStore.user(context)!!.nickname)

        // Saving an error after a code leaves no code to take. Each take consumes its value, so a
        // second takePendingQqError gives "". After these saves, takeOpenMemberCenter answers true
        // once, then false.
        MemberSessionStore.savePendingQqCode(context, "code-1")
        MemberSessionStore.savePendingQqError(context, "取消了")
        assertEquals("", MemberSessionStore.takePendingQqCode(context))
        assertEquals("取消了", MemberSessionStore.takePendingQqError(context))
        assertEquals("", MemberSessionStore.takePendingQqError(context))
        assertTrue(MemberSessionStore.takeOpenMemberCenter(context))
        assertFalse(MemberSessionStore.takeOpenMemberCenter(context))

        MemberSessionStore.clear(context)
        assertEquals("", MemberSessionStore.token(context))
        assertNull(MemberSessionStore.user(context))
    }

    @Test
    fun submissionDraftsKeepTheirRequestIdUntilCleared() {
        // copy keeps the default draft's requestId, so the draft read back must equal the saved
        // one, id included.
        val draft = SubmissionStorage.feedback(context).copy(type = "bug", content = "按钮没反应")
        SubmissionStorage.saveFeedback(context, draft)
        assertEquals(draft, SubmissionStorage.feedback(context))
        // Clearing brings back the defaults (type suggestion, and categoryId 0 for articles) along
        // with a new requestId.
        SubmissionStorage.clearFeedback(context)
        assertEquals("suggestion", SubmissionStorage.feedback(context).type)
        assertNotEquals(draft.requestId, SubmissionStorage.feedback(context).requestId)

        val article = SubmissionStorage.article(context).copy(categoryId = 3, title = "水书", agreement = true)
        SubmissionStorage.saveArticle(context, article)
        assertEquals(article, SubmissionStorage.article(context))
        SubmissionStorage.clearArticle(context)
        assertEquals(0, SubmissionStorage.article(context).categoryId)
    }
}

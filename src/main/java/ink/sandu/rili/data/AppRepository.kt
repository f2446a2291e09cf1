/*
 * Wraps blocking OkHttp calls to the server, mostly actions of app_api.php, and decodes their JSON
 * replies into response types. Each public method builds a URL or a form map and passes it to one
 * private helper: get, post, postApi, postPublicSubmission or postRaw, while uploadMemberAvatar
 * builds its own multipart request. The helpers differ mainly in how failures surface: a plain
 * "HTTP code" IllegalStateException, a message taken from the error body, or
 * MemberSessionExpiredException on 401 or 403. All calls share one client and one Json
 * configuration, and each call blocks the calling thread until a reply arrives or a timeout fires.
 */
package ink.sandu.rili.data

import ink.sandu.rili.BuildConfig
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Category an article must carry, after trimming, to be shown in the home list.
 */
private const val HOME_PLAY_CATEGORY = "去哪玩"
/**
 * An article carrying any of these badges, compared after trimming, is hidden from the home list.
 */
private val HOME_HIDDEN_BADGES = setOf("结束", "已结束", "过期", "已过期")

/**
 * Both tests apply to trimmed text, so a badge of " 已结束 " still hides the article, while an
 * article with no badges passes as long as its category matches.
 */
fun isVisibleHomePlayArticle(article: ArticleItem): Boolean {
    return article.category.trim() == HOME_PLAY_CATEGORY &&
        article.badges.none { badge -> badge.trim() in HOME_HIDDEN_BADGES }
}

// Read on every request, so the "rili.baseUrl" system property can point a run or a test at
// another server; without it the build's own address is used.
private val API_BASE: String
    get() = System.getProperty("rili.baseUrl", BuildConfig.BASE_URL).trimEnd('/')

/**
 * The instance holds no per-user state; auth tokens are passed to each call, and the only shared
 * members are the HTTP client and the JSON decoder.
 */
class AppRepository {
    // Connecting may take 8 s and each read may wait 12 s, but the whole call is capped at 15 s,
    // so a slow server ends in an IOException rather than a long hang.
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    // Unknown keys are skipped so that extra fields in a server reply do not fail decoding;
    // without this setting such replies would throw.
    private val json = Json {
        ignoreUnknownKeys = true
    }

    // Only the latest-articles list is filtered; every other field of the home reply passes
    // through unchanged through copy.
    fun loadHome(): HomeResponse {
        val home = get<HomeResponse>("$API_BASE/app_api.php?action=home")
        return home.copy(
            latestArticles = home.latestArticles.filter { isVisibleHomePlayArticle(it) }
        )
    }

    fun loadCalendar(year: Int, month: Int): CalendarResponse {
        // Year and month are plain Ints, so they go into the query without URL encoding.
        return get("$API_BASE/app_api.php?action=calendar&year=$year&month=$month")
    }

    fun loadConvertBySolar(date: String, mode: String): ConvertResponse {
        // Both mode and date are URL-encoded because they are free strings.
        return get("$API_BASE/app_api.php?action=convert&mode=${encode(mode)}&date=${encode(date)}")
    }

    fun loadConvertByLunar(year: Int, month: Int, day: Int, isLeap: Boolean): ConvertResponse {
        // The leap-month flag is sent as 1 or 0.
        return get(
            "$API_BASE/app_api.php?action=convert&mode=lunar_to_shui" +
                "&lunar_year=$year&lunar_month=$month&lunar_day=$day&lunar_leap=${if (isLeap) 1 else 0}"
        )
    }

    fun loadZeday(
        activity: String,
        rangeDays: Int,
        strongOnly: Boolean,
        name: String = "",
        birthDate: String = "",
        birthHour: String = "",
        partnerName: String = "",
        partnerBirthDate: String = "",
        partnerBirthHour: String = ""
    ): ZedayResponse {
        // Every optional person field is sent even when blank, as an empty parameter.
        return get(
            "$API_BASE/app_api.php?action=zeday" +
                "&activity=${encode(activity)}&range=$rangeDays&strong_only=${if (strongOnly) 1 else 0}" +
                "&name=${encode(name)}&birth_date=${encode(birthDate)}&birth_hour=${encode(birthHour)}" +
                "&partner_name=${encode(partnerName)}&partner_birth_date=${encode(partnerBirthDate)}&partner_birth_hour=${encode(partnerBirthHour)}"
        )
    }

    // Probes the activity categories in list order by calling loadZeday for each, with strongOnly
    // false. The first day whose date equals the argument, searched in recommended before avoid,
    // and whose almanac has at least one yi or ji entry is returned; null means no category gave
    // one. In the worst case this makes 19 requests one after another.
    fun loadAlmanacForDate(date: String, rangeDays: Int): ZedayAlmanac? {
        val categories = listOf(
            "jiehun",
            "banxinfang",
            "banjia",
            "kaiye",
            "zhuangxiu",
            "chuxing",
            "dongtu",
            "anchuang",
            "hehundinghun",
            "maifang",
            "maiche",
            "qiandinghetong",
            "qiuzi",
            "qifu",
            "anzang",
            "jisi",
            "qianfen",
            "lifa",
            "shouyangzinv"
        )
        for (category in categories) {
            // Any failure for a category, network or decoding, becomes null here, so the loop
            // moves on to the next category instead of throwing.
            val response = runCatching { loadZeday(category, rangeDays, false) }.getOrNull()
            val day = response?.recommended?.firstOrNull { it.date == date }
                ?: response?.avoid?.firstOrNull { it.date == date }
            // A day that matches the date but has an empty almanac does not stop the search.
            if (day?.almanac != null && (day.almanac.yi.isNotEmpty() || day.almanac.ji.isNotEmpty())) {
                return day.almanac
            }
        }
        return null
    }

    // The token is optional; the get helper adds the Authorization header only when it is
    // non-blank.
    fun loadUpdate(versionCode: Int, authToken: String = ""): UpdateResponse {
        return get(
            "$API_BASE/app_api.php?action=update&version_code=$versionCode",
            authToken = authToken
        )
    }

    // Uses weather.php, not app_api.php, but goes through the same get helper and its error
    // handling.
    fun loadWeather(date: String): WeatherResponse {
        return get(
            "$API_BASE/weather.php?date=${encode(date)}"
        )
    }

    // Sends the launch fields as a form and ignores the reply body; a non-2xx status still throws
    // IllegalStateException, so callers that do not care about the result must catch it.
    fun reportAppLaunch(
        installId: String,
        packageName: String,
        versionName: String,
        versionCode: Int,
        osVersion: String,
        sdkInt: Int,
        deviceModel: String
    ) {
        postRaw(
            "$API_BASE/app_api.php?action=app_launch",
            mapOf(
                "install_id" to installId,
                "package_name" to packageName,
                "version_name" to versionName,
                "version_code" to versionCode.toString(),
                "os_version" to osVersion,
                "sdk_int" to sdkInt.toString(),
                "device_model" to deviceModel
            )
        )
    }

    // The website field is always sent as an empty value, and an empty requestId or authToken is
    // likewise sent as empty or left out. A 401 or 403 reply becomes MemberSessionExpiredException
    // even when no token was sent.
    fun submitArticle(
        categoryId: Int,
        title: String,
        content: String,
        submitterName: String,
        contact: String,
        installId: String,
        deviceModel: String,
        requestId: String = "",
        authToken: String = ""
    ): PublicSubmitResponse {
        // agreement is a fixed literal; app_version is the build's version name, as in
        // submitFeedback.
        return postPublicSubmission(
            url = "$API_BASE/app_api.php?action=article_submit",
            values = mapOf(
                "category_id" to categoryId.toString(),
                "title" to title,
                "content" to content,
                "submitter_name" to submitterName,
                "contact" to contact,
                "agreement" to "1",
                "install_id" to installId,
                "app_version" to BuildConfig.VERSION_NAME,
                "device_model" to deviceModel,
                "request_id" to requestId,
                "website" to ""
            ),
            authToken = authToken
        )
    }

    // Posts the same field layout as submitArticle but without title or category, and adds the OS
    // version.
    fun submitFeedback(
        type: String,
        content: String,
        contact: String,
        installId: String,
        osVersion: String,
        deviceModel: String,
        requestId: String = "",
        authToken: String = ""
    ): PublicSubmitResponse {
        return postPublicSubmission(
            url = "$API_BASE/app_api.php?action=feedback_submit",
            values = mapOf(
                "type" to type,
                "content" to content,
                "contact" to contact,
                "install_id" to installId,
                "app_version" to BuildConfig.VERSION_NAME,
                "os_version" to osVersion,
                "device_model" to deviceModel,
                "request_id" to requestId,
                "website" to ""
            ),
            authToken = authToken
        )
    }

    // Sent without a token and with expireOnUnauthorized false, so a 401 or 403 here surfaces as
    // IllegalStateException carrying the server's message, not as session expiry.
    fun registerMember(username: String, password: String, nickname: String, installId: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_register",
            mapOf(
                "username" to username,
                "password" to password,
                "nickname" to nickname,
                "install_id" to installId,
                "agreement" to "1"
            )
        )
    }

    // Like registerMember, rejected credentials come back as an IllegalStateException carrying the
    // server's message.
    fun loginMember(username: String, password: String, installId: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_login",
            mapOf(
                "username" to username,
                "password" to password,
                "install_id" to installId
            )
        )
    }

    // No token is involved; the reset code from the user authorises the change.
    fun resetMemberPassword(username: String, resetCode: String, newPassword: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_reset_password",
            mapOf(
                "username" to username,
                "reset_code" to resetCode,
                "new_password" to newPassword
            )
        )
    }

    // Starts the QQ login flow with the install id and a fixed agreement flag; exchangeQqLogin
    // later completes it with the returned exchange code.
    fun startQqLogin(installId: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_qq_start",
            mapOf("install_id" to installId, "agreement" to "1")
        )
    }

    // Trades the exchange code, together with the same install id, for a member session reply.
    fun exchangeQqLogin(exchangeCode: String, installId: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_qq_exchange",
            mapOf("exchange_code" to exchangeCode, "install_id" to installId)
        )
    }

    // Posts an empty form with the token in the header; a 401 or 403 raises
    // MemberSessionExpiredException so callers can drop the stored session.
    fun loadMember(authToken: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_me",
            emptyMap(),
            authToken = authToken,
            expireOnUnauthorized = true
        )
    }

    // Only the nickname is sent, and a rejected token is reported as session expiry.
    fun updateMemberProfile(authToken: String, nickname: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_update_profile",
            mapOf("nickname" to nickname),
            authToken = authToken,
            expireOnUnauthorized = true
        )
    }

    // Uploads raw image bytes as multipart form data and maps errors the same way
    // postPublicSubmission does.
    fun uploadMemberAvatar(authToken: String, bytes: ByteArray, mimeType: String): MemberAuthResponse {
        // A blank MIME type falls back to image/jpeg; a malformed non-blank one makes toMediaType
        // throw before any request is sent.
        val mediaType = (mimeType.ifBlank { "image/jpeg" }).toMediaType()
        // One part named "avatar" with the file name "avatar" carries the bytes.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", "avatar", bytes.toRequestBody(mediaType))
            .build()
        // Unlike the other helpers, the Authorization header is set even when the token is blank.
        val request = Request.Builder()
            .url("$API_BASE/app_api.php?action=auth_upload_avatar")
            .header("Authorization", "Bearer $authToken")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            // The body is parsed before the status check so that error replies can supply a
            // message; a parse failure yields null, which falls back to the fixed texts.
            val parsed = runCatching { json.decodeFromString<MemberAuthResponse>(raw.orEmpty()) }.getOrNull()
            // 401 and 403 are checked first, so they always mean session expiry here, whatever the
            // body says.
            if (response.code == 401 || response.code == 403) {
                throw MemberSessionExpiredException(parsed?.message?.takeIf { it.isNotBlank() } ?: "登录已过期，请重新登录")
            }
            if (!response.isSuccessful) {
                throw IllegalStateException(parsed?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code}")
            }
            // A 2xx reply that does not decode still fails, with IllegalStateException.
            return parsed ?: throw IllegalStateException("服务器返回格式错误")
        }
    }

    // expireOnUnauthorized stays false, so a rejected token on logout gives a plain
    // IllegalStateException rather than session expiry.
    fun logoutMember(authToken: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_logout",
            emptyMap(),
            authToken = authToken
        )
    }

    fun changeMemberPassword(authToken: String, currentPassword: String, newPassword: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_change_password",
            mapOf(
                "current_password" to currentPassword,
                "new_password" to newPassword
            ),
            authToken = authToken,
            expireOnUnauthorized = true
        )
    }

    // Sends an empty form; the token in the header selects the session that is kept.
    fun logoutOtherMemberSessions(authToken: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_logout_others",
            emptyMap(),
            authToken = authToken,
            expireOnUnauthorized = true
        )
    }

    // The confirmation flag is fixed at 1; the server checks the current password.
    fun deleteMemberAccount(authToken: String, currentPassword: String): MemberAuthResponse {
        return postApi(
            "$API_BASE/app_api.php?action=auth_delete_account",
            mapOf(
                "current_password" to currentPassword,
                "confirmation" to "1"
            ),
            authToken = authToken,
            expireOnUnauthorized = true
        )
    }

    // The success body decodes as MySubmissionsResponse, while postApi still reads error messages
    // through MemberAuthResponse.
    fun loadMySubmissions(authToken: String): MySubmissionsResponse {
        return postApi(
            "$API_BASE/app_api.php?action=my_submissions",
            emptyMap(),
            authToken = authToken,
            expireOnUnauthorized = true
        )
    }

    // Uses the post helper, which sends no Authorization header; the amount is passed through as
    // the caller's string.
    fun createSponsorOrder(amount: String, nickname: String, remark: String): SponsorOrderResponse {
        return post(
            "$API_BASE/app_api.php?action=sponsor_create",
            mapOf("amount" to amount, "nickname" to nickname, "remark" to remark)
        )
    }

    // The trade number comes from createSponsorOrder's reply and is URL-encoded.
    fun loadSponsorStatus(outTradeNo: String): SponsorOrderResponse {
        return get(
            "$API_BASE/app_api.php?action=sponsor_status&out_trade_no=${encode(outTradeNo)}"
        )
    }

    // Inline and reified so the caller's expected type decides the decoding. A non-2xx reply
    // throws "HTTP code" without reading the body, so server error messages are lost on this path.
    private inline fun <reified T> get(url: String, authToken: String = ""): T {
        val request = Request.Builder()
            .url(url)
            .apply {
                if (authToken.isNotBlank()) {
                    header("Authorization", "Bearer $authToken")
                }
            }
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
            // A missing body becomes an empty string, and decoding that throws a serialization
            // exception instead of returning a value.
            return json.decodeFromString(response.body?.string().orEmpty())
        }
    }

    // Used only by createSponsorOrder. Error bodies are read as SponsorOrderResponse to pull out a
    // message, and a failed or blank message falls back to "HTTP code".
    private inline fun <reified T> post(url: String, values: Map<String, String>): T {
        val form = FormBody.Builder(Charsets.UTF_8)
        values.forEach { (key, value) -> form.add(key, value) }
        val request = Request.Builder()
            .url(url)
            .post(form.build())
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching {
                    json.decodeFromString<SponsorOrderResponse>(body).message
                }.getOrNull() ?: ""
                throw IllegalStateException(message.ifBlank { "HTTP ${response.code}" })
            }
            return json.decodeFromString(body)
        }
    }

    // Sends a form and discards the reply; only the status code matters.
    private fun postRaw(url: String, values: Map<String, String>) {
        val form = FormBody.Builder(Charsets.UTF_8)
        values.forEach { (key, value) -> form.add(key, value) }
        val request = Request.Builder()
            .url(url)
            .post(form.build())
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code}")
            }
        }
    }

    // The Authorization header is added only for a non-blank token, and its place after post in
    // the builder chain has no effect on the request.
    private fun postPublicSubmission(url: String, values: Map<String, String>, authToken: String): PublicSubmitResponse {
        val form = FormBody.Builder(Charsets.UTF_8)
        values.forEach { (key, value) -> form.add(key, value) }
        val request = Request.Builder()
            .url(url)
            .post(form.build())
            .apply {
                if (authToken.isNotBlank()) {
                    header("Authorization", "Bearer $authToken")
                }
            }
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            // As in uploadMemberAvatar, parsing comes before the status checks so that error
            // replies can provide a message.
            val parsed = runCatching { json.decodeFromString<PublicSubmitResponse>(raw.orEmpty()) }.getOrNull()
            // 401 or 403 always maps to session expiry here, even for anonymous submissions.
            if (response.code == 401 || response.code == 403) {
                throw MemberSessionExpiredException(parsed?.message?.takeIf { it.isNotBlank() } ?: "登录已过期，请重新登录")
            }
            if (!response.isSuccessful) {
                throw IllegalStateException(parsed?.message?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code}")
            }
            return parsed ?: throw IllegalStateException("服务器返回格式错误")
        }
    }

    // Error bodies are always read through MemberAuthResponse to get a message, whatever T is.
    // Session expiry is raised only when the status is 401 or 403 and the caller set
    // expireOnUnauthorized; all other failures become IllegalStateException with the server
    // message or "HTTP code".
    private inline fun <reified T> postApi(
        url: String,
        values: Map<String, String>,
        authToken: String = "",
        expireOnUnauthorized: Boolean = false
    ): T {
        val form = FormBody.Builder(Charsets.UTF_8)
        values.forEach { (key, value) -> form.add(key, value) }
        val request = Request.Builder()
            .url(url)
            .post(form.build())
            .apply {
                if (authToken.isNotBlank()) {
                    header("Authorization", "Bearer $authToken")
                }
            }
            .build()
        // The body is read once into a string so that both the error path and the success path can
        // use it.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching {
                    json.decodeFromString<MemberAuthResponse>(body).message
                }.getOrNull() ?: ""
                if ((response.code == 401 || response.code == 403) && expireOnUnauthorized) {
                    throw MemberSessionExpiredException(message.ifBlank { "登录已过期，请重新登录" })
                }
                throw IllegalStateException(message.ifBlank { "HTTP ${response.code}" })
            }
            return json.decodeFromString(body)
        }
    }

    // Form-style UTF-8 encoding: "a b" becomes "a+b", and non-ASCII characters become
    // percent-encoded UTF-8 bytes.
    private fun encode(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    fun loadAbout(): AboutResponse {
        return get("$API_BASE/app_api.php?action=about")
    }

    // Internal visibility limits this call to the same module; it otherwise follows the same get
    // path as loadAbout.
    internal fun loadSubmissionOptions(): SubmissionOptionsResponse {
        return get("$API_BASE/app_api.php?action=submission_options")
    }

}

/*
 * Drives the app through its launcher activity under Robolectric, with one MockWebServer answering
 * both the market API and the Supabase calls. setUp installs a dispatcher, points ApiClient and
 * SupabaseClient at the server and empties the DataStore. A test then seeds SessionStore or
 * replies, calls launch(), and steps through the UI by visible text, waiting for text to appear or
 * vanish. Recorded requests are checked afterwards for paths, query parameters, headers and
 * bodies.
 */
package space.talnobex.invest

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import space.talnobex.invest.data.SessionStore
import space.talnobex.invest.data.api.ApiClient
import space.talnobex.invest.data.dataStore
import space.talnobex.invest.data.supabase.SupabaseClient
import space.talnobex.invest.data.supabase.SupabaseSession

/** The app's screens, each used from its launcher intent against served replies. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val server = MockWebServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Quote objects by code, spliced into every quotes reply.
     */
    private val table = mapOf(
        "510300" to """{"symbol":"510300","name":"沪深300ETF","price":3.9,"change":0.05,"changePercent":1.3}""",
        "159915" to """{"symbol":"159915","name":"创业板ETF","price":2.1,"change":-0.04,"changePercent":-1.87}""",
    )
    /** Replies by path prefix; quotes are answered from the table for the codes asked for. */
    private val replies = mutableMapOf<String, MockResponse>()
    /**
     * One buy of 100 shares at 3.5 with fee 5, so the expected cost per share 3.550 is
     * (100×3.5+5)/100. At the served price 3.9 the gain is 390−355 = +35.00, which is 9.86% of
     * 355.
     */
    private val trades = """{"trades":[{"id":"t1","symbol":"510300","market":"A","side":"BUY","shares":100,""" +
        """"price":3.5,"fee":5,"currency":"CNY","date":"2026-01-05","createdAt":1}]}"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any request with a symbols parameter is answered as quotes, whatever its path.
                val codes = request.requestUrl!!.queryParameter("symbols")
                if (codes != null) {
                    // Unknown codes are dropped, so asking only for unknown codes gives an empty
                    // quotes list; fx is sent in every quotes reply.
                    val found = codes.split(",").mapNotNull(table::get).joinToString(",")
                    return MockResponse().setBody("""{"quotes":[$found],"fx":{"usdCny":7.0,"hkdCny":0.9}}""")
                }
                // Otherwise the first prefix, in insertion order, that matches the path wins.
                // Nothing matching gives 404, as does /ai before a test sets a reply for it.
                return replies.entries.firstOrNull { request.path!!.startsWith(it.key) }?.value
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // server.url("/") ends in a slash, which Retrofit's baseUrl needs; both clients share the
        // one server.
        ApiClient.baseUrl = server.url("/").toString()
        SupabaseClient.baseUrl = server.url("/").toString()
        // Clears the session, cloud data and favourites so no test sees what an earlier one
        // stored.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        server.shutdown()
        // Compose's one UI dispatcher per JVM dies if Robolectric drops a callback it has posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch() {
        // Starts whatever activity the manifest declares as launcher, typed as MainActivity.
        scenario = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /**
     * Fails the test if the text has not appeared within 20 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Drains every request received so far. Taken requests leave the queue while requestCount
     * keeps counting them, so each test calls this at most once.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    /**
     * Saves a session directly into SessionStore, skipping the sign-in screen.
     */
    private fun signedIn(cloudJson: String) = runBlocking {
        SessionStore.saveSession(SupabaseSession("tok", "ref", "u1", "a@b.c"), cloudJson)
    }

    @Test
    fun launchShowsTabsWithMarketFirst() {
        launch()
        assertTrue(context is TalnobexApplication)
        assertEquals("Talnobex 交易日志", context.getString(R.string.app_name))
        // The tab labels are checked right away, while the market screen's 全部指数 is waited for.
        listOf("行情", "持仓", "我的").forEach { compose.onNodeWithText(it).assertExists() }
        waitFor("全部指数")
    }

    @Test
    fun marketShowsQuotesAndFavouritesFilter() {
        // Favouriting 159915 before launch makes it the only row left once the 我的自选 filter is
        // chosen.
        runBlocking { SessionStore.toggleFavorite("159915") }
        launch()
        waitFor("沪深300ETF")
        // Prices show three decimals, and the change line shows the signed change and percent with
        // two, so 0.05 and 1.3 become +0.05 (+1.30%).
        compose.onNodeWithText("3.900").assertExists()
        compose.onNodeWithText("+0.05 (+1.30%)").assertExists()
        compose.onNodeWithText("-0.04 (-1.87%)").assertExists()
        compose.onNodeWithText("我的自选").performClick()
        waitGone("沪深300ETF")
        compose.onNodeWithText("创业板ETF").assertExists()
    }

    @Test
    fun searchAddsFavouriteShownUnderFavourites() {
        launch()
        waitFor("全部指数")
        compose.onNodeWithText("我的自选").performClick()
        waitFor("暂无自选，点击 ⊹ 从搜索页添加")
        compose.onNodeWithText("🔍").performClick()
        // Compared after waitForIdle, to show that a blank query sends no request.
        val before = server.requestCount
        compose.onNodeWithText("查询").performClick()
        compose.waitForIdle()
        assertEquals("a blank query looks nothing up", before, server.requestCount)
        compose.onNodeWithText("代码，如 510300,159915").performTextInput("510300")
        compose.onNodeWithText("查询").performClick()
        waitFor("沪深300ETF")
        // ⊹ turns into ★ once the favourite is stored; after going back, the filter lists only
        // that symbol.
        compose.onNodeWithText("⊹").performClick()
        waitFor("★")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("全部指数")
        compose.onNodeWithText("我的自选").performClick()
        waitFor("沪深300ETF")
        compose.onNodeWithText("创业板ETF").assertDoesNotExist()
    }

    @Test
    fun symbolPageAsksForTheAiNote() {
        replies["/ai"] = MockResponse().setBody("""{"text":"稳步上涨"}""")
        launch()
        waitFor("沪深300ETF")
        compose.onNodeWithText("沪深300ETF").performClick()
        waitFor("3.900")
        compose.onNodeWithText("AI 解读").performClick()
        waitFor("稳步上涨")
        // The AI request is the last one, as the quote requests came before the click.
        val ai = requests().last()
        assertEquals("510300", ai.requestUrl!!.queryParameter("symbol"))
        // The quote's price 3.9 goes out as the Double's string form.
        assertEquals("3.9", ai.requestUrl!!.queryParameter("price"))
        replies["/ai"] = MockResponse().setResponseCode(500)
        compose.onNodeWithText("AI 解读").performClick()
        waitFor("AI 解读失败（500）")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("全部指数")
    }

    @Test
    fun signInFetchesCloudTradesAndSignOutClearsThem() {
        replies["/auth/v1/token"] = MockResponse().setBody(
            """{"access_token":"tok","refresh_token":"ref","user":{"id":"u1","email":"a@b.c"}}""")
        replies["/rest/v1/cloud"] = MockResponse().setBody("""[{"data":$trades}]""")
        launch()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("邮箱").performTextInput("a@b.c")
        compose.onNodeWithText("密码").performTextInput("secret")
        compose.onNodeWithText("登录").performClick()
        waitFor("退出登录")
        compose.onNodeWithText("a@b.c").assertExists()
        // With quote requests filtered out, the first two left are the sign-in and the cloud
        // fetch, in that order.
        val (auth, cloud) = requests().filter { !it.path!!.startsWith("/quotes") }
        assertTrue(auth.body.readUtf8().contains("\"password\":\"secret\""))
        assertEquals("/rest/v1/cloud?user_id=eq.u1&select=data", cloud.path)
        assertEquals("Bearer tok", cloud.getHeader("Authorization"))
        // The fetched trades appear in the portfolio; after signing out they are gone.
        compose.onNodeWithText("持仓").performClick()
        waitFor("100 股 · 成本 3.550")
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("退出登录").performClick()
        waitFor("登录")
        compose.onNodeWithText("持仓").performClick()
        waitGone("100 股 · 成本 3.550")
    }

    @Test
    fun refusedSignInShowsTheServiceMessage() {
        replies["/auth/v1/token"] = MockResponse().setResponseCode(400)
            .setBody("""{"error":"invalid_grant","error_description":"Invalid login credentials"}""")
        launch()
        compose.onNodeWithText("我的").performClick()
        // Tapping with empty fields only shows the hint; no /auth request is sent.
        compose.onNodeWithText("登录").performClick()
        waitFor("请输入邮箱")
        assertEquals(0, requests().count { it.path!!.startsWith("/auth") })
        compose.onNodeWithText("邮箱").performTextInput("a@b.c")
        compose.onNodeWithText("密码").performTextInput("wrong")
        compose.onNodeWithText("登录").performClick()
        waitFor("Invalid login credentials")
        assertNull(runBlocking { SessionStore.session.first() })
    }

    @Test
    fun portfolioShowsPositionsFromSavedCloudTrades() {
        signedIn(trades)
        launch()
        compose.onNodeWithText("持仓").performClick()
        // Names and the summary's gain come with the quotes, which may arrive after the positions.
        waitFor("累计盈亏 +35.00（+9.86%）")
        listOf("100 股 · 成本 3.550", "沪深300ETF", "A", "共 1 只持仓", "+35.00（+9.86%）")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    private fun recordTrade(code: String) {
        compose.onNodeWithText("持仓").performClick()
        compose.onNodeWithContentDescription("添加交易").performClick()
        // An empty code leaves the code field blank, to test saving without one.
        if (code.isNotEmpty()) compose.onNodeWithText("股票代码").performTextInput(code)
        compose.onNodeWithText("股数").performTextInput("100")
        compose.onNodeWithText("成交价").performTextInput("3.5")
        compose.onNodeWithText("保存").performClick()
    }

    @Test
    fun recordedTradeIsUploadedSavedAndShown() {
        // Answers any request under /rest/v1/cloud, including the upload POST.
        replies["/rest/v1/cloud"] = MockResponse().setBody("[]")
        signedIn("")
        launch()
        recordTrade("510300")
        waitFor("已保存")
        waitFor("100 股 · 成本 3.500")
        // Exactly one POST is expected: the upload of the recorded trade.
        val upload = requests().single { it.method == "POST" }
        assertEquals("Bearer tok", upload.getHeader("Authorization"))
        assertTrue(upload.body.readUtf8().contains("\"user_id\":\"u1\""))
        assertTrue(runBlocking { SessionStore.cloudJson.first() }.contains("\"symbol\":\"510300\""))
    }

    @Test
    fun recordingSignedOutShowsHintAndSavesNothing() {
        launch()
        recordTrade("")
        // After saving without a code, 记录交易 is still shown.
        compose.onNodeWithText("记录交易").assertExists()
        compose.onNodeWithText("股票代码").performTextInput("510300")
        compose.onNodeWithText("保存").performClick()
        waitFor("未连接云端：请用您的账号登录后再记录交易")
        // Nothing is saved locally, and no /rest request is sent while signed out.
        assertEquals("", runBlocking { SessionStore.cloudJson.first() })
        assertTrue(requests().none { it.path!!.startsWith("/rest") })
    }
}

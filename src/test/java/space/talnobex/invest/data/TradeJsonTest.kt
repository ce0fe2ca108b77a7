package space.talnobex.invest.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.talnobex.invest.data.model.TradeJson

class TradeJsonTest {
    private val saved = """{"settings":{"theme":"light"},"trades":[{"id":"t1","symbol":"510300","market":"A",""" +
        """"side":"BUY","shares":100,"price":3.5,"fee":5,"currency":"CNY","date":"2026-01-05","note":"底仓","createdAt":7}]}"""

    @Test
    fun roundTripKeepsTradesAndOtherKeys() {
        val trades = TradeJson.parseList(saved)
        val again = TradeJson.toCloudJson(trades, saved)
        assertEquals(trades, TradeJson.parseList(again))
        assertEquals("底仓", trades.single().note)
        assertEquals("light", JSONObject(again).getJSONObject("settings").getString("theme"))
    }

    @Test
    fun badEntryOrBadJsonGivesNoTrades() {
        assertTrue(TradeJson.parseList("""{"trades":[1,{"id":"t1","symbol":"510300"}]}""").isEmpty())
        assertTrue(TradeJson.parseList("not json").isEmpty())
    }

    @Test
    fun appendAddsTodaysTradeWithTheMarketsCurrency() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        for ((market, currency) in listOf("A" to "CNY", "HK" to "HKD", "US" to "USD", "CRYPTO" to "USD")) {
            val json = TradeJson.append(saved, "X", market, "SELL", 10.0, 2.0, 1.0)
            val (old, added) = TradeJson.parseList(json)
            assertEquals("t1", old.id)
            assertNotEquals("t1", added.id)
            assertEquals(listOf("X", market, "SELL", currency, today), listOf(added.symbol, added.market, added.side, added.currency, added.date))
            assertEquals(listOf(10.0, 2.0, 1.0), listOf(added.shares, added.price, added.fee))
            assertTrue(System.currentTimeMillis() - added.createdAt < 60_000)
            assertEquals("light", JSONObject(json).getJSONObject("settings").getString("theme"))
        }
    }
}

package space.talnobex.invest.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.talnobex.invest.data.model.FxRates
import space.talnobex.invest.data.model.QuoteData
import space.talnobex.invest.data.model.Trade

class PortfolioEngineTest {
    private fun trade(symbol: String, side: String, shares: Double, price: Double, fee: Double, date: String,
                      market: String = "A", currency: String = "CNY") =
        Trade("$symbol-$date-$side", symbol, market, side, shares, price, fee, currency, date, null, 0)

    @Test
    fun averageCostIncludesFees() {
        val h = PortfolioEngine.computeHoldings(listOf(
            trade("510300", "BUY", 100.0, 10.0, 5.0, "2026-01-01"),
            trade("510300", "BUY", 100.0, 12.0, 5.0, "2026-01-02"),
        )).getValue("510300")
        assertEquals(200.0, h.shares, 1e-9)
        assertEquals(2210.0, h.totalCost, 1e-9)
        assertEquals(11.05, h.avgCost, 1e-9)
    }

    @Test
    fun sellsReplayByDateAndAreCappedAtHoldings() {
        // Listed first but dated later: the sell of 50 runs after the buy and keeps the average cost.
        val partial = PortfolioEngine.computeHoldings(listOf(
            trade("AAPL", "SELL", 50.0, 12.0, 1.0, "2026-01-02"),
            trade("AAPL", "BUY", 100.0, 10.0, 0.0, "2026-01-01"),
        )).getValue("AAPL")
        assertEquals(50.0, partial.shares, 1e-9)
        assertEquals(10.0, partial.avgCost, 1e-9)
        assertEquals(99.0, partial.realizedPnl, 1e-9)
        val closed = PortfolioEngine.computeHoldings(listOf(
            trade("AAPL", "BUY", 100.0, 10.0, 0.0, "2026-01-01"),
            trade("AAPL", "SELL", 150.0, 12.0, 0.0, "2026-01-02"),
        ))
        assertTrue(closed.isEmpty())
    }

    @Test
    fun positionsAndSummaryConvertToCny() {
        val trades = listOf(
            trade("AAPL", "BUY", 10.0, 100.0, 0.0, "2026-01-01", "US", "USD"),
            trade("00700", "BUY", 100.0, 300.0, 0.0, "2026-01-01", "HK", "HKD"),
        )
        val quotes = mapOf(
            "AAPL" to QuoteData("AAPL", "Apple", 110.0, 10.0, 10.0),
            "00700" to QuoteData("00700", "腾讯", 290.0, -10.0, -3.3),
        )
        val fx = FxRates(usdCny = 7.0, hkdCny = 0.9)
        val (hk, us) = PortfolioEngine.computePositions(trades, quotes, fx)
        assertEquals("US", us.market)
        assertEquals(7700.0, us.cnyValue, 1e-9)
        assertEquals(700.0, us.cnyPnl, 1e-9)
        assertEquals("HK", hk.market)
        assertEquals(26100.0, hk.cnyValue, 1e-9)
        assertEquals(-900.0, hk.cnyPnl, 1e-9)
        val summary = PortfolioEngine.computeSummary(listOf(hk, us), fx)
        assertEquals(33800.0, summary.totalValueCny, 1e-9)
        assertEquals(34000.0, summary.totalCostCny, 1e-9)
        assertEquals(-200.0 / 34000.0 * 100, summary.totalPnlPct, 1e-9)
    }
}

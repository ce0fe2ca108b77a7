/*
 * Replays trades into per-symbol holdings using moving weighted average cost, values them with
 * quotes and converts them to CNY. computePositions builds on computeHoldings, and computeSummary
 * totals the positions that computePositions returns. Currencies other than USD and HKD use a rate
 * of 1.
 */
package space.talnobex.invest.data

import kotlin.math.max
import kotlin.math.min
import space.talnobex.invest.data.model.FxRates
import space.talnobex.invest.data.model.QuoteData
import space.talnobex.invest.data.model.Trade

/** 持仓计算引擎（移动加权平均成本） */
object PortfolioEngine {

    private fun cnyRate(currency: String, fx: FxRates): Double = when (currency) {
        "USD" -> fx.usdCny
        "HKD" -> fx.hkdCny
        else -> 1.0
    }

    fun computeHoldings(trades: List<Trade>): Map<String, Holding> {
        val map = mutableMapOf<String, Holding>()
        // Trades are replayed by date, with ties broken by creation time, because the average cost
        // depends on their order.
        trades.sortedWith(compareBy({ it.date }, { it.createdAt })).forEach { t ->
            val h = map.getOrPut(t.symbol) { Holding(t.symbol, 0.0, 0.0, 0.0, 0.0) }
            if (t.side == "BUY") {
                val txCost = t.shares * t.price + t.fee
                val newShares = h.shares + t.shares
                // Fees count as cost: buying 10 at 5 with a fee of 1 onto nothing gives a
                // totalCost of 51 and an avgCost of 5.1.
                val avg = if (newShares > 0) (h.totalCost + txCost) / newShares else 0.0
                map[t.symbol] = h.copy(shares = newShares, avgCost = avg, totalCost = h.totalCost + txCost)
            } else {
                // A sale larger than the holding is capped at the shares held, so shares never go
                // negative.
                val sellShares = min(t.shares, h.shares)
                val proceeds = sellShares * t.price - t.fee
                // Realized PnL uses the average cost: selling 4 of those 10 at 6 with a fee of 1
                // gives proceeds of 23, a cost of 20.4 and a realized PnL of 2.6.
                val costOfSold = sellShares * h.avgCost
                val remaining = h.shares - sellShares
                map[t.symbol] = h.copy(
                    shares = remaining,
                    totalCost = max(0.0, h.totalCost - costOfSold),
                    realizedPnl = h.realizedPnl + proceeds - costOfSold,
                    avgCost = if (remaining > 0) (h.totalCost - costOfSold) / remaining else 0.0,
                )
            }
        }
        // Fully sold symbols are dropped here, along with their realized PnL.
        return map.filterValues { it.shares > 0 }
    }

    fun computePositions(
        trades: List<Trade>,
        quotes: Map<String, QuoteData>,
        fx: FxRates,
    ): List<Position> {
        val holdings = computeHoldings(trades)
        return holdings.values.map { h ->
            val q = quotes[h.symbol]
            // A missing quote prices the holding at zero, so its PnL is minus its cost.
            val price = q?.price ?: 0.0
            val marketValue = price * h.shares
            val pnl = marketValue - h.totalCost
            // Currency and market come from the first matching trade in the list's given order,
            // not the sorted order.
            val firstTrade = trades.firstOrNull { it.symbol == h.symbol }
            val currency = firstTrade?.currency ?: "CNY"
            val rate = cnyRate(currency, fx)
            Position(
                symbol = h.symbol,
                name = q?.name ?: h.symbol,
                shares = h.shares,
                avgCost = h.avgCost,
                totalCost = h.totalCost,
                marketValue = marketValue,
                pnl = pnl,
                pnlPct = if (h.totalCost > 0) pnl / h.totalCost * 100 else 0.0,
                currency = currency,
                price = price,
                cnyValue = marketValue * rate,
                cnyPnl = pnl * rate,
                market = firstTrade?.market.orEmpty(),
            )
        }.sortedByDescending { it.cnyValue }
    }

    fun computeSummary(positions: List<Position>, fx: FxRates): PortfolioSummary {
        val totalValue = positions.sumOf { it.cnyValue }
        val totalCost = positions.sumOf { it.totalCost * cnyRate(it.currency, fx) }
        val totalPnl = positions.sumOf { it.cnyPnl }
        return PortfolioSummary(
            totalValueCny = totalValue,
            totalCostCny = totalCost,
            totalPnlCny = totalPnl,
            totalPnlPct = if (totalCost > 0) totalPnl / totalCost * 100 else 0.0,
            positionCount = positions.size,
        )
    }
}

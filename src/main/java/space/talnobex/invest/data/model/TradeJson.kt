/*
 * Converts between a JSON document holding a "trades" array and Trade objects. parseList reads
 * that array, and toCloudJson writes trades back into the original root object so its other
 * top-level keys survive. append chains the two: it parses, adds one new trade and serializes
 * again. Malformed input yields an empty list or a fresh root instead of an exception.
 */
package space.talnobex.invest.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TradeJson {

    fun parseList(json: String): List<Trade> {
        // Blank input and a root without a "trades" array both give an empty list.
        if (json.isBlank()) return emptyList()
        return try {
            val trades = JSONObject(json).optJSONArray("trades") ?: return emptyList()
            buildList {
                for (i in 0 until trades.length()) {
                    val item = trades.getJSONObject(i)
                    // Missing fields default to empty strings, zero numbers and CNY currency, and
                    // a blank note becomes null.
                    add(
                        Trade(
                            id = item.optString("id"),
                            symbol = item.optString("symbol"),
                            market = item.optString("market"),
                            side = item.optString("side"),
                            shares = item.optDouble("shares", 0.0),
                            price = item.optDouble("price", 0.0),
                            fee = item.optDouble("fee", 0.0),
                            currency = item.optString("currency", "CNY"),
                            date = item.optString("date"),
                            note = item.optString("note").takeIf(String::isNotBlank),
                            createdAt = item.optLong("createdAt", 0)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any parse error, even in one item, discards the whole list rather than returning the
            // items read so far.
            emptyList()
        }
    }

    fun toCloudJson(trades: List<Trade>, original: String): String {
        val root = try {
            // Starting from the original root keeps its non-trade keys; blank or unparseable input
            // starts from an empty object.
            JSONObject(original.ifBlank { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        val array = JSONArray()
        // Dates in the yyyy-MM-dd form written by append sort lexically in calendar order, and
        // sortedBy keeps same-date trades in list order.
        trades.sortedBy { it.date }.forEach { trade ->
            array.put(
                JSONObject()
                    .put("id", trade.id)
                    .put("symbol", trade.symbol)
                    .put("market", trade.market)
                    .put("side", trade.side)
                    .put("shares", trade.shares)
                    .put("price", trade.price)
                    .put("fee", trade.fee)
                    .put("currency", trade.currency)
                    .put("date", trade.date)
                    .put("createdAt", trade.createdAt)
                    .apply {
                        // A null note is omitted, which parseList reads back as null.
                        trade.note?.let { put("note", it) }
                    }
            )
        }
        root.put("trades", array)
        return root.toString()
    }

    /** cloudJson with one new trade of today added (new id, currency from the market, createdAt now). */
    fun append(
        cloudJson: String,
        symbol: String,
        market: String,
        side: String,
        shares: Double,
        price: Double,
        fee: Double,
    ): String {
        // For example "HK" gives HKD, and any unlisted market falls back to CNY.
        val currency = when (market) {
            "HK" -> "HKD"
            "US", "CRYPTO" -> "USD"
            else -> "CNY"
        }
        // The date uses the default time zone, and Locale.US keeps its digits ASCII.
        val trade = Trade(
            id = UUID.randomUUID().toString(),
            symbol = symbol,
            market = market,
            side = side,
            shares = shares,
            price = price,
            fee = fee,
            currency = currency,
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            createdAt = System.currentTimeMillis(),
        )
        // If cloudJson cannot be parsed, the result holds only the new trade in a fresh root.
        return toCloudJson(parseList(cloudJson) + trade, cloudJson)
    }
}

package space.talnobex.invest.data.model

/** One symbol's quote from the market API. */
data class QuoteData(
    val symbol: String,
    val name: String,
    val price: Double,
    val change: Double,
    val changePercent: Double,
)

/** CNY per USD and per HKD. */
data class FxRates(
    val usdCny: Double = 7.2,
    val hkdCny: Double = 0.92,
)

/** The market API's reply to `quotes?symbols=`. */
data class QuotesResponse(
    val quotes: List<QuoteData>?,
    val fx: FxRates?,
)

/** The market API's reply to `ai?symbol=`. */
data class AiResponse(val text: String?)

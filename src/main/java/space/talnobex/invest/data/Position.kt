package space.talnobex.invest.data

/** 持仓项（计算后） */
data class Position(
    val symbol: String,
    val name: String,
    val shares: Double,
    val avgCost: Double,
    val totalCost: Double,
    val price: Double,
    val marketValue: Double,
    val pnl: Double,
    val pnlPct: Double,
    val currency: String,
    val cnyValue: Double,
    val cnyPnl: Double,
    val market: String,
)

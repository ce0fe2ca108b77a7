package space.talnobex.invest.data

/** 单标的持仓 */
data class Holding(
    val symbol: String,
    val shares: Double,
    val avgCost: Double,
    val totalCost: Double,
    val realizedPnl: Double,
)

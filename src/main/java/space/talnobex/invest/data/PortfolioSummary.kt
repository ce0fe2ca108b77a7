package space.talnobex.invest.data

/** 投资组合总览 */
data class PortfolioSummary(
    val totalValueCny: Double,
    val totalCostCny: Double,
    val totalPnlCny: Double,
    val totalPnlPct: Double,
    val positionCount: Int,
)

/*
 * Immutable record of one trade entry (quantity, unit price, fee, currency and date) as stored in
 * the cloud JSON.
 */
package space.talnobex.invest.data.model

data class Trade(
    val id: String,
    val symbol: String,
    val market: String,
    val side: String,
    val shares: Double,
    val price: Double,
    val fee: Double,
    val currency: String,
    val date: String,
    val note: String? = null,
    val createdAt: Long
)

/*
 * Holds one transaction history record as an immutable value, with a named code for confirmed
 * status.
 */
package top.mirovo.security.db.entity

data class TxHistoryEntity(
    val id: Long = 0,
    val commitment: String,
    val txHash: String?,
    val txType: Int,
    val amount: Long,
    val timestamp: Long,
    val status: Int,
    val blockHeight: Long?,
    val error: String?,
    val xmrRateCents: Long = 0L,
) {
    /**
     * The status value that marks a record as confirmed.
     */
    companion object { const val STATUS_CONFIRMED = 2 }
}

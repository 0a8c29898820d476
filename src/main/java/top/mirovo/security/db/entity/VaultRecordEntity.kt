/*
 * Holds one vault record as an immutable value, with amounts and times as Long, modes and
 * percentages as Int, and hashes and encrypted payloads as strings; a changed record is made with
 * copy().
 */
package top.mirovo.security.db.entity

/**
 * The first eighteen parameters have no default and must be passed. Generated equals and hashCode
 * compare payoutAddrEnc by array reference, not by content.
 */
data class VaultRecordEntity(
    val commitment: String,
    val owner: String,
    val totalDeposited: Long,
    val totalClaimed: Long,
    val termEnd: Long,
    val lockEnd: Long,
    val payoutInterval: Long,
    val nextPayout: Long,
    val payoutType: Int,
    val payoutPercent: Int,
    val payoutHash: String,
    val proportionsHash: String,
    val encryptedVaultNormal: String,
    val encryptedRescue: String,
    val encryptedHeirs: String,
    val heirCount: Int,
    val reservedUntil: Long,
    val isClosed: Boolean,
    val vaultMode: Int = 0,
    val chainVersion: Int = 14,
    val ownerReceives: Int = 1,
    val heirsScheme: Int = 0,
    val heirsPercent: Int = 0,
    val payoutAddress: String = "",
    val payoutAddrEnc: ByteArray? = null,
    val moneroPubTxid: String = "",
    val moneroPubHeight: Long = 0,
    val moneroPubFee: String = "",
    val deltaSchema: Int = 1
)

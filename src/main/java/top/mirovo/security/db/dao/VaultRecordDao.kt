/*
 * Persists vault records, looked up by commitment, and tracks their lifecycle through the integer
 * status column: markClosed sets 3, and the open queries either exclude 3 or select 1. Scheduled
 * work reads rows that are due at a caller-supplied now, namely status 1 payouts and status 5 saga
 * rows. Claim state, reservation and Monero publication fields are updated in place by commitment.
 * A pending-to-done path swaps in a new payout address cipher.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

import top.mirovo.security.db.entity.VaultRecordEntity

@Dao
interface VaultRecordDao {
    @Query("SELECT * FROM vault_records WHERE owner = :owner ORDER BY createdAt DESC")
    fun observeByOwner(owner: String): Flow<List<VaultRecordEntity>>

    /**
     * Returns null when no record has this commitment.
     */
    @Query("SELECT * FROM vault_records WHERE commitment = :commitment")
    suspend fun getByCommitment(commitment: String): VaultRecordEntity?

    @Query("SELECT * FROM vault_records WHERE owner = :owner AND status != 3 ORDER BY createdAt DESC")
    suspend fun getOpenByOwner(owner: String): List<VaultRecordEntity>

    /**
     * Selects status 1 only, whereas countOpen counts every status other than 3, so the two
     * results differ when rows hold other statuses such as 5.
     */
    @Query("SELECT * FROM vault_records WHERE status = 1")
    suspend fun getAllOpen(): List<VaultRecordEntity>

    @Query("SELECT * FROM vault_records WHERE status = 3")
    suspend fun getAllClosed(): List<VaultRecordEntity>

    /**
     * Only status 5 rows whose finalize time is set and at or before now qualify. With now = 2000,
     * a sagaFinalizeAt of 1500 is returned, while 2500 or null is not.
     */
    @Query("SELECT * FROM vault_records WHERE status = 5 AND sagaFinalizeAt IS NOT NULL AND sagaFinalizeAt <= :now")
    suspend fun getFinalizableSaga(now: Long): List<VaultRecordEntity>

    /**
     * A record is due once nextPayoutAt has been reached and its status is 1. With now = 100,
     * values 100 and 90 match and 101 does not.
     */
    @Query("SELECT * FROM vault_records WHERE nextPayoutAt <= :now AND status = 1")
    suspend fun getPayoutsDue(now: Long): List<VaultRecordEntity>

    /**
     * REPLACE removes any row with a conflicting key and inserts the new one. By contrast, update
     * below changes only a row that is already stored and does nothing if it is missing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: VaultRecordEntity)

    @Update
    suspend fun update(record: VaultRecordEntity)

    @Query("UPDATE vault_records SET status = 3 WHERE commitment = :commitment")
    suspend fun markClosed(commitment: String)

    @Query("DELETE FROM vault_records WHERE commitment = :commitment")
    suspend fun delete(commitment: String)

    @Query("SELECT COUNT(*) FROM vault_records WHERE status != 3")
    suspend fun countOpen(): Int

    @Query("UPDATE vault_records SET reservedUntil = :reservedUntil WHERE commitment = :commitment")
    suspend fun setReservedUntil(commitment: String, reservedUntil: Long)

    /**
     * Writes both fields in one statement so the claimed total and the next payout time change
     * together; an unknown commitment updates nothing.
     */
    @Query("UPDATE vault_records SET totalClaimed = :totalClaimed, nextPayoutAt = :nextPayout WHERE commitment = :commitment")
    suspend fun updateClaimState(commitment: String, totalClaimed: Long, nextPayout: Long)

    @Query("UPDATE vault_records SET moneroTxidHex = :txid, moneroPubHeight = :height, moneroPubFee = :fee WHERE commitment = :commitment")
    suspend fun updateMoneroPublication(commitment: String, txid: String, height: Long, fee: String)

    @Query("SELECT * FROM vault_records WHERE payoutAddressMigrationStatus = 'PENDING'")
    suspend fun getPendingPayoutAddressMigration(): List<VaultRecordEntity>

    /**
     * Marks the record as DONE and stores its new payout address blob in the same statement.
     */
    @Query("UPDATE vault_records SET payoutAddressMigrationStatus = 'DONE', payoutAddressCipher = :blob WHERE commitment = :commitment")
    suspend fun applyPayoutAddressMigration(commitment: String, blob: ByteArray)

    @Query("UPDATE vault_records SET payoutAddressMigrationStatus = 'DONE' WHERE payoutAddressCipher IS NULL AND payoutAddressMigrationStatus = 'DONE'")
    suspend fun nullifyMigratedPayoutAddresses(): Int
}

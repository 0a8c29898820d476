/*
 * Records transactions per vault commitment and updates their status over time. Observers get a
 * Flow that Room re-emits whenever tx_history changes, while the suspend reads return a single
 * snapshot.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

import top.mirovo.security.db.entity.TxHistoryEntity

@Dao
interface TxHistoryDao {
    @Query("SELECT * FROM tx_history WHERE vaultCommitment = :commitment ORDER BY timestamp DESC")
    fun observeByCommitment(commitment: String): Flow<List<TxHistoryEntity>>

    @Query("SELECT * FROM tx_history WHERE vaultCommitment = :commitment ORDER BY timestamp DESC")
    suspend fun getAllByCommitment(commitment: String): List<TxHistoryEntity>

    @Query("SELECT * FROM tx_history WHERE status = :status ORDER BY timestamp DESC")
    suspend fun getByStatus(status: Int): List<TxHistoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tx: TxHistoryEntity): Long

    /**
     * Writes the hash and block height together with the status, so passing null for either one
     * clears any value already stored.
     */
    @Query("UPDATE tx_history SET status = :status, cardanoTxHash = :txHash, blockHeight = :blockHeight WHERE id = :id")
    suspend fun updateStatus(id: Long, status: Int, txHash: String?, blockHeight: Long?)

    /**
     * Status defaults to 3 when the caller passes only id and error; the same query can store any
     * other status.
     */
    @Query("UPDATE tx_history SET status = :status, errorMessage = :error WHERE id = :id")
    suspend fun markFailed(id: Long, status: Int = 3, error: String)

    /**
     * The confirmed status comes from the entity's constant at compile time, so only rows with
     * exactly that status are counted.
     */
    @Query("SELECT COUNT(*) FROM tx_history WHERE type = :type AND status = ${TxHistoryEntity.STATUS_CONFIRMED} AND vaultCommitment = :commitment")
    suspend fun countConfirmedByType(commitment: String, type: Int): Int

    /**
     * Removes rows older than the cutoff for every vault, not just one commitment. With before =
     * 1000, a row at 999 is deleted and a row at 1000 stays.
     */
    @Query("DELETE FROM tx_history WHERE timestamp < :before")
    suspend fun purgeOld(before: Long)
}

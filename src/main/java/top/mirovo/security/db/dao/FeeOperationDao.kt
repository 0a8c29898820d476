/*
 * Keeps a log of fee operations. It offers newest-first listings over all rows, one commitment or
 * one mode, along with deletion by id, full clearing and a row count.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import top.mirovo.security.db.entity.FeeOperationEntity

@Dao
interface FeeOperationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(op: FeeOperationEntity): Long

    @Query("SELECT * FROM fee_operations ORDER BY timestamp DESC")
    suspend fun getAll(): List<FeeOperationEntity>

    @Query("SELECT * FROM fee_operations WHERE commitment = :commitment ORDER BY timestamp DESC")
    suspend fun getByCommitment(commitment: String): List<FeeOperationEntity>

    @Query("SELECT * FROM fee_operations WHERE mode = :mode ORDER BY timestamp DESC")
    suspend fun getByMode(mode: String): List<FeeOperationEntity>

    /**
     * Deleting an id that does not exist is not an error; no row is removed.
     */
    @Query("DELETE FROM fee_operations WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM fee_operations")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM fee_operations")
    suspend fun count(): Int

    /**
     * Changes every row with that transaction hash and returns how many were updated. A result of
     * 0 means no operation carries the hash, and more than 1 means several rows share it.
     */
    @Query("UPDATE fee_operations SET status = :status WHERE txHash = :txHash")
    suspend fun updateStatusByTxHash(txHash: String, status: String): Int
}

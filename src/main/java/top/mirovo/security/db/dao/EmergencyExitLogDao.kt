/*
 * Stores and queries log entries for the emergency exit flow, each tied to a commitment and tagged
 * with a stage number and timestamp. Every lookup filters by commitment, and some also filter by
 * stage.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import top.mirovo.security.db.entity.EmergencyExitLogEntity

@Dao
interface EmergencyExitLogDao {
    @Query("SELECT * FROM emergency_exit_log WHERE commitment = :commitment ORDER BY timestamp DESC")
    suspend fun getByCommitment(commitment: String): List<EmergencyExitLogEntity>

    /**
     * Returns the newest entry for that commitment and stage, or null when there is none. Rows
     * with equal timestamps come back in no guaranteed order.
     */
    @Query("SELECT * FROM emergency_exit_log WHERE commitment = :commitment AND stage = :stage ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatestByStage(commitment: String, stage: Int): EmergencyExitLogEntity?

    @Query("SELECT COUNT(*) FROM emergency_exit_log WHERE commitment = :commitment AND stage = :stage")
    suspend fun countByStage(commitment: String, stage: Int): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(log: EmergencyExitLogEntity): Long
}

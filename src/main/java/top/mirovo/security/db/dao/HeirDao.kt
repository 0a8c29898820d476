/*
 * Manages heirs per vault commitment, where removal is normally soft: deactivate clears isActive,
 * and the reads, count and proportion sum see only active rows. A separate pending-to-done path
 * stores a new encrypted Cardano address blob for each heir.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import top.mirovo.security.db.entity.HeirEntity

@Dao
interface HeirDao {
    /**
     * Returns only active heirs, oldest first by createdAt, so deactivated rows never appear here
     * even though they stay in the table.
     */
    @Query("SELECT * FROM heirs WHERE vaultCommitment = :commitment AND isActive = 1 ORDER BY createdAt ASC")
    suspend fun getByCommitment(commitment: String): List<HeirEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(heir: HeirEntity): Long

    @Query("UPDATE heirs SET isActive = 0 WHERE id = :id")
    suspend fun deactivate(id: Long)

    @Query("SELECT COUNT(*) FROM heirs WHERE vaultCommitment = :commitment AND isActive = 1")
    suspend fun countActive(commitment: String): Int

    /**
     * COALESCE turns the SUM of an empty set, which SQL returns as null, into 0. For example,
     * active proportions 40 and 35 give 75, and no active heirs give 0.
     */
    @Query("SELECT COALESCE(SUM(proportion), 0) FROM heirs WHERE vaultCommitment = :commitment AND isActive = 1")
    suspend fun getTotalProportion(commitment: String): Int

    /**
     * Unlike deactivate, this hard-deletes every heir of the vault, active or not.
     */
    @Query("DELETE FROM heirs WHERE vaultCommitment = :commitment")
    suspend fun deleteAll(commitment: String)

    @Query("SELECT * FROM heirs WHERE addressMigrationStatus = 'PENDING'")
    suspend fun getPendingAddressMigration(): List<HeirEntity>

    /**
     * Marks one heir as DONE and stores its new blob in the same statement, so the status and the
     * cipher are written together.
     */
    @Query("UPDATE heirs SET addressMigrationStatus = 'DONE', cardanoAddressCipher = :blob WHERE id = :id")
    suspend fun applyAddressMigration(id: Long, blob: ByteArray)

    @Query("UPDATE heirs SET addressMigrationStatus = 'DONE' WHERE cardanoAddressCipher IS NULL AND addressMigrationStatus = 'DONE'")
    suspend fun nullifyMigratedAddresses(): Int
}

/*
 * Caches one Monero balance snapshot in a single row with id 1. upsert writes the whole row,
 * updateBalance refreshes its amounts and scan heights, and clearCache removes it so that get
 * returns null.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import top.mirovo.security.db.entity.MoneroBalanceEntity

@Dao
interface MoneroBalanceDao {
    @Query("SELECT * FROM monero_balance WHERE id = 1")
    suspend fun get(): MoneroBalanceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(balance: MoneroBalanceEntity)

    /**
     * Amounts are in piconero. The statement touches only an existing row, so it does nothing
     * until upsert has created id 1.
     */
    @Query("UPDATE monero_balance SET unlockedPiconero = :unlocked, lockedPiconero = :locked, " +
           "scannedHeight = :scannedHeight, chainHeight = :chainHeight, lastScanAt = :scanAt WHERE id = 1")
    suspend fun updateBalance(unlocked: Long, locked: Long, scannedHeight: Long, chainHeight: Long, scanAt: Long)

    @Query("DELETE FROM monero_balance WHERE id = 1")
    suspend fun clearCache()
}

/*
 * Reads and writes the app's single settings row, which every query addresses as id 1. The REPLACE
 * insert creates or overwrites the whole row, while each setter changes one column in place.
 */
package top.mirovo.security.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import top.mirovo.security.db.entity.AppSettingsEntity

@Dao
interface AppSettingsDao {
    @Query("SELECT * FROM app_settings WHERE id = 1")
    suspend fun get(): AppSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(settings: AppSettingsEntity)

    /**
     * Each setter updates an existing row only, so until upsert has run there is no id 1 and the
     * update quietly changes nothing.
     */
    @Query("UPDATE app_settings SET torEnabled = :enabled WHERE id = 1")
    suspend fun setTorEnabled(enabled: Boolean)

    @Query("UPDATE app_settings SET language = :lang WHERE id = 1")
    suspend fun setLanguage(lang: String)

    @Query("UPDATE app_settings SET autoLockSeconds = :seconds WHERE id = 1")
    suspend fun setAutoLock(seconds: Int)

    @Query("UPDATE app_settings SET biometricRequired = :required WHERE id = 1")
    suspend fun setBiometricRequired(required: Boolean)
}

/*
 * Defines the single settings row. id defaults to 1, the key every AppSettingsDao query uses, and
 * rpcEndpointPrimary and createdAt have no default, so callers must supply them.
 */
package top.mirovo.security.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_settings")
data class AppSettingsEntity(
    @PrimaryKey val id: Int = 1,
    val torEnabled: Boolean = false,
    val rpcEndpointPrimary: String,
    val rpcEndpointFallback: String?,
    val zekoSequencerUrl: String?,
    val language: String = "ru",
    val autoLockSeconds: Int = 300,
    val biometricRequired: Boolean = false,
    val createdAt: Long
)

/*
 * Describes one emergency exit log row. The default id of 0 lets Room assign a fresh key on
 * insert, and details and txHash are optional.
 */
package top.mirovo.security.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_exit_log")
data class EmergencyExitLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val commitment: String,
    val stage: Int,
    val action: String,
    val timestamp: Long,
    val details: String? = null,
    val txHash: String? = null
)

/*
 * Resumes automatic heartbeats for the first open vault record's commitment through
 * HeartbeatPrefs, using the application context.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.payout.HeartbeatPrefs

internal suspend fun DashboardViewModel.resumeAutoFromOpenRecord() {
    // With no database or open record, this returns without resuming anything.
    val commitment = SecureDatabase.getInstance()?.vaultRecordDao()?.getAllOpen()?.firstOrNull()?.commitment ?: return
    HeartbeatPrefs.resumeAuto(getApplication(), commitment)
}

/*
 * Deletes leftover vault database files and vault metadata before setup, like the lock-screen
 * check, and logs any exception instead of throwing.
 */
package top.mirovo.app.ui

import android.content.Context
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase

suspend fun purgePinLeftovers(context: Context) {
    try {
        // The metadata is cleared only if this file purge succeeds.
        SecureDatabase.purgeTailFiles(context.applicationContext)
        VaultMetaPrefs.clearAll(context.applicationContext)
        PvLog.log("SESSION", "b213: хвостовой vault.db + pv_vault_meta очищены перед setup (pin-страховка)")
    } catch (e: Exception) {
        PvLog.log("SESSION", "b213: ошибка очистки хвостового vault.db перед setup: ${e.message ?: "unknown"}")
    }
}

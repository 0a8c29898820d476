package top.mirovo.security

import android.content.Context
import top.mirovo.security.db.SecureDatabase

/** Where the open vault is known. */
object SecurePrefs {
    /**
     * Commitment of the open vault: the first open record of the unlocked database, "" when the
     * database is closed or holds no open vault.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun getLastOpenCommitment(ctx: Context): String =
        SecureDatabase.getInstance()?.vaultRecordDao()?.getAllOpen()?.firstOrNull()?.commitment ?: ""
}

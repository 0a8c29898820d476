/*
 * Returns the first open vault record's commitment, or null when no database or open record
 * exists.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.db.SecureDatabase

internal suspend fun loadOpenCommitment(): String? =
    SecureDatabase.getInstance()?.vaultRecordDao()?.getAllOpen()?.firstOrNull()?.commitment

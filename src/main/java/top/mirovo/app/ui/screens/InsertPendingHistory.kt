package top.mirovo.app.ui.screens

import androidx.compose.runtime.MutableState
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.db.entity.VaultRecordEntity

/**
 * Добавляет строку [TxHistoryEntity] о pending-депозите в локальную БД.
 * Привязка к [VaultRecordEntity.commitment]; повторно по (commitment, txHash) не пишется.
 *
 * Возвращает id новой записи или -1, если БД или запись недоступны либо такая запись уже есть.
 */
internal suspend fun insertPendingHistory(
    txid: String,
    piconero: Long,
    record: MutableState<VaultRecordEntity?>
): Long {
    // Missing database or record yields -1 rather than an exception, so the deposit flow continues
    // without a history row.
    val db = SecureDatabase.getInstance() ?: return -1L
    val recordEntity = record.value ?: return -1L
    val commitment = recordEntity.commitment
    val existing = db.txHistoryDao().getAllByCommitment(commitment)
    // A deposit row (txType 1) with this txid already stored for the commitment means a repeat
    // call; returning -1 keeps one row per (commitment, txHash).
    if (existing.any { it.txHash == txid && it.txType == 1 }) {
        return -1L
    }
    val entity = TxHistoryEntity(
        commitment = commitment,
        txHash = txid,
        txType = 1,
        amount = piconero,
        timestamp = System.currentTimeMillis(),
        status = 1,
        blockHeight = 0L,
        error = null
    )
    return db.txHistoryDao().insert(entity)
}

/*
 * Loads the first open vault record for the deposit screen and writes each result into the Compose
 * state holders that the caller passes in. It flags a dead vault, backfills totalDeposited once,
 * derives the vault keys to publish the address, and copies faucet transactions missing from local
 * history into the database. The inner try blocks only log their failures, while any other
 * exception ends the load in the outer catch.
 */
package top.mirovo.app.ui.screens

import android.content.Context
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.FaucetClient

// Загрузка открытой vault-записи для экрана депозита: проверка dead-vault, бэкфилл td,
// дериво ключей и адреса, кран-сверка истории. State-переменные переданы как параметры.
internal suspend fun loadDeposit(
    s: Strings.Bundle,
    context: Context,
    recordState: androidx.compose.runtime.MutableState<VaultRecordEntity?>,
    loadErrorState: androidx.compose.runtime.MutableState<String?>,
    deadVaultState: androidx.compose.runtime.MutableState<Boolean>,
    vaultAddressState: androidx.compose.runtime.MutableState<String?>,
) {
    try {
        val db = SecureDatabase.getInstance()
        // A null database or no open record both lead to the no-vault message and an early return.
        val open = db?.vaultRecordDao()?.getAllOpen()?.firstOrNull()
        recordState.value = open
        if (open == null) {
            loadErrorState.value = s.depositNoVault; return
        }
        // b264: vault без единого получателя (владелец не получает, активных heir нет) —
        // помечаем флагом. Ошибка подсчёта heir загрузку не прерывает.
        try {
            val activeHeirsCount = db?.heirDao()?.countActive(open.commitment) ?: 0
            // All three conditions must hold, and a missing heir DAO counts as zero active heirs,
            // so such a vault is flagged.
            if (open.vaultMode == 2 && open.ownerReceives == 0 && activeHeirsCount == 0) {
                deadVaultState.value = true
                PvLog.log("DEPOSIT", "b264: dead-vault gate (mode=2, orr=0, heirs=0)")
            }
        } catch (e: Exception) {
        }
        // b212: бэкфиллим локальный `td` один раз — пока `totalDeposited==0`.
        // Таргет = баланс (unlocked+locked) + max(totalSent, totalClaimed).
        if (open.totalDeposited == 0L) {
            try {
                val mb = db?.moneroBalanceDao()?.get()
                val baseline = (mb?.unlockedBalance ?: 0L) + (mb?.lockedBalance ?: 0L)
                // Example: unlocked 5, locked 3, totalSent 10, totalClaimed 4 gives baseline 8 and
                // target 18; a target of 0 writes nothing, so the backfill is tried again on the
                // next load.
                val target = maxOf(mb?.totalSent ?: 0L, open.totalClaimed) + baseline
                if (target > 0L) {
                    db?.vaultRecordDao()?.upsert(open.copy(totalDeposited = target))
                    // Updating the state with the same copy lets the screen and the reconciliation
                    // below see the new total without another database read.
                    recordState.value = open.copy(totalDeposited = target)
                    // The window runs from the scan floor, or 0 when the publish height is
                    // unknown, up to the cached chain height, or 0 when there is no balance row.
                    val floor = if (open.moneroPubHeight > 0L) VaultMetaPrefs.scanFloor(context, open.commitment, open.moneroPubHeight, null) else 0L
                    VaultMetaPrefs.setTdRebuiltWindow(context, open.commitment, floor, mb?.blockchainHeight ?: 0L)
                    PvLog.log("DEPOSIT", "b281: td бэкфилл = $target piconero (баланс $baseline + max(totalSent,tc) ${maxOf(mb?.totalSent ?: 0L, open.totalClaimed)}, окно $floor..${mb?.blockchainHeight ?: 0})")
                }
            } catch (e: Exception) { PvLog.log("DEPOSIT", "b212: td бэкфилл: ${e.message ?: "?"}") }
        }
        // The pair of secrets in first and second is zeroized at the end, while third is the vault
        // address used below.
        val keys = deriveVaultKeys(context) ?: run {
            loadErrorState.value = "derive vault keys failed"; return
        }
        vaultAddressState.value = keys.third
        // Кран-сверка: транзакции крана на адрес vault, для которых нет локальной записи, —
        // создаём её. Идемпотентно (известные txid пропускаем).
        val database = SecureDatabase.getInstance()
        val record = recordState.value
        if (database != null && record != null) {
            try {
                // Known hashes come only from this commitment's rows, and rows without a hash are
                // dropped, so a faucet txid is skipped only if it is already stored.
                val known = database.txHistoryDao().getAllByCommitment(record.commitment).mapNotNull { it.txHash }.toSet()
                val recs = FaucetClient.fetchHistory(keys.third)
                for (r in recs) {
                    if (r.txid !in known) {
                        database.txHistoryDao().insert(TxHistoryEntity(
                            0L,
                            record.commitment,
                            r.txid,
                            1,
                            r.amountPiconero,
                            if (r.ts > 0L) r.ts * 1000L else System.currentTimeMillis(),
                            1,
                            null,
                            null,
                            0L))
                        PvLog.log("DEPOSIT", "b231: кран-сверка создала pending: tx=${r.txid.take(12)}…")
                    }
                }
            } catch (e: Exception) { PvLog.log("DEPOSIT", "b231 кран-сверка: ${e.message ?: "?"}") }
        }
        // This zeroization runs only after the reconciliation finishes or its own catch has logged
        // the error.
        MemoryGuard.zeroize(keys.first)
        MemoryGuard.zeroize(keys.second)
    } catch (e: Exception) {
        PvLog.log("DEPOSIT", "load: ${e.message ?: "?"}")
        // A null exception message leaves the error state null.
        loadErrorState.value = e.message
    }
}

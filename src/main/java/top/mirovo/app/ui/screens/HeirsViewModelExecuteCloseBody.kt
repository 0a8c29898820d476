/*
 * Runs the heirs' emergency close of a vault. It requires an open database and a loaded record
 * that is not already closed. It derives the vault keys, returning them through the Ref holders,
 * computes the scan floor, and calls HeirPayoutService.closeVault with the close shares. On
 * failure it saves a failed report and shows a network-aware error. On success it marks the record
 * closed in the database and in loadedRecord, logs history and audit entries, wipes stored keys,
 * and publishes the payout summary and report.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.KeyRetriever
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.heir.HeirPayoutService

internal suspend fun HeirsViewModel.executeCloseBody(vaultKey: Ref.ObjectRef<ByteArray?>, viewKey: Ref.ObjectRef<ByteArray?>, current: HeirsViewModel.HeirsState) {
    val db = SecureDatabase.getInstance()
    val record = loadedRecord
    if (db == null || record == null) {
        _state.value = _state.value.copy(
            isProcessing = false,
            errorMessage = "Database not open",
        )
        return
    }
    if (record.isClosed) {
        _state.value = _state.value.copy(
            isProcessing = false,
            errorMessage = vmStrings().heirsErrAlreadyClosed,
        )
        return
    }

    // Выводим ключи хранилища.
    val access = deriveVaultAccess() ?: return
    vaultKey.element = access.first
    viewKey.element = access.second
    val closeWalletScanHeight = VaultMetaPrefs.scanFloor(
        getApplication<Application>(), record.commitment, record.moneroPubHeight, null,
    )

    // Вызываем HeirPayoutService.closeVault.
    val result = HeirPayoutService.closeVault(
        getApplication<Application>(),
        access.first,
        access.second,
        access.third,
        closeSharesOf(),
        closeWalletScanHeight,
        null,
    )

    // A failed close changes neither the record nor the stored keys. The report gets the raw error
    // or a fallback text, while the screen shows netAware's version.
    if (!result.success) {
        val err = result.errorMessage ?: "close failed"
        saveReport("close_execute", false, err)
        _state.value = _state.value.copy(
            isProcessing = false,
            errorMessage = netAware(result.errorMessage),
        )
        return
    }

    // Успех — обновляем локальную запись и логируем.
    val updated = record.copy(isClosed = true)
    db.vaultRecordDao().upsert(updated)
    // With loadedRecord updated, a repeated call stops at the isClosed check above.
    loadedRecord = updated

    // The row is saved as confirmed with block height 0, and a null tx hash is stored as an empty
    // string.
    db.txHistoryDao().insert(
        TxHistoryEntity(
            commitment = record.commitment,
            txType = 7,
            txHash = result.txHash ?: "",
            amount = result.totalPiconero,
            timestamp = System.currentTimeMillis(),
            status = TxHistoryEntity.STATUS_CONFIRMED,
            blockHeight = 0L,
            error = null,
        ),
    )
    logAudit(db, "heirs_emergency_close_executed", result)

    PvLog.log("HEIRS", "Закрытие хранилища наследниками: ${result.totalPiconero} piconero между ${result.participants.size} наследниками, tx=${result.txHash?.take(12)}...")

    // Стираем K1/K2 и keystore после закрытия хранилища.
    try {
        // Keys are wiped only after the closed record is persisted. An exception here is only
        // logged, so the success state and report still follow.
        KeyRetriever(getApplication()).clearStoredKeys()
        PvLog.log(
            "HEIRS",
            "b190-pre3: K1/K2 + keystore стёрты после закрытия (is_closed)",
        )
    } catch (ce: Exception) {
        PvLog.log(
            "HEIRS",
            "b190-pre3: ошибка стирания K1/K2 после закрытия: ${ce.message ?: "?"}",
        )
    }

    _state.value = _state.value.copy(
        isProcessing = false,
        successMessage = if (result.closedWithoutPayout) vmStrings().closeDoneNoPayout
            else vmStrings().heirsOkNofNClose.replace("%d", current.heirs.size.toString()),
        vaultAddress = access.third,
        distributionPreview = result.participants.map {
            // The creator's row shows the localized creator label, and amounts are piconero
            // divided by 1e12. For example, 500000000000 shows as 0.5000 XMR.
            val name = if (it.isCreator) vmStrings().heirsCreator else it.name
            "$name: %.4f XMR".format(it.amountPiconero / 1e12)
        },
        lastTxHash = result.txHash,
        showCloseConfirm = false,
    )

    // Сохраняем финальный отчёт с TX hash.
    run {
        // Same summary text as successMessage, so the saved report matches what the screen showed.
        val summary = if (result.closedWithoutPayout) vmStrings().closeDoneNoPayout
            else vmStrings().heirsOkNofNClose.replace("%d", current.heirs.size.toString())
        val details = result.participants.joinToString("\n") {
            val name = if (it.isCreator) vmStrings().heirsCreator else it.name
            "$name: %.4f XMR".format(it.amountPiconero / 1e12)
        } + (result.txHash?.let { "\nTX: $it" } ?: "")
        // The report holds the summary, one line per participant, and a TX line when a hash
        // exists.
        saveReport("close_execute", true, "$summary\n$details")
    }
}

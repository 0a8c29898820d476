/*
 * Runs one heir payout from start to finish. It checks the database and the loaded record, derives
 * the vault keys, and stops if fresh funds are pending. For vault mode 3 it works out the pool
 * amount. It then sends the payments and saves the counters, the history row, the audit entry and
 * the UI state. Every early exit clears isProcessing on the model's state and sets an error or a
 * wait flag.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.payout.PayoutCalculator

internal class ExecutePayoutBlock(
    private val model: HeirsViewModel,
    private val vaultKeyRef: Ref.ObjectRef<ByteArray?>,
    private val viewKeyRef: Ref.ObjectRef<ByteArray?>,
    private val current: HeirsViewModel.HeirsState,
) {
    suspend fun run() {
        val db = SecureDatabase.getInstance()
        val record = model.loadedRecord
        if (db == null || record == null) {
            model._state.value = model._state.value.copy(isProcessing = false, errorMessage = "Database not open")
            return
        }

        // A null from deriveVaultAccess ends the method here with no state change in this method.
        // Once keys exist, they are written to the caller's refs before any scan, so the refs stay
        // set even when a later step returns early.
        val (vaultKey, viewKey, anchor) = model.deriveVaultAccess() ?: return
        // Ключи отдаём наружу, чтобы вызывающий код мог их обработать после выплаты.
        vaultKeyRef.element = vaultKey
        viewKeyRef.element = viewKey
        val scanFloor = VaultMetaPrefs.scanFloor(
            model.getApplication<Application>(), record.commitment, record.moneroPubHeight, null,
        )

        // Предварительная проверка свежих средств; её сбой выплату не блокирует.
        val fresh = try {
            HeirPayoutService.fundsStatusFresh(
                vaultKey, viewKey, anchor, scanFloor,
            )
        } catch (e: Exception) {
            // Any exception leaves fresh null, and hasFreshFunds receives that null. The mode 3
            // branch then runs its own scan instead of reusing a result.
            PvLog.log("HEIRS", "b243 fresh-check: ${e.message ?: "?"} — чек пропущен")
            null
        }
        if (model.hasFreshFunds(fresh)) {
            model._state.value = model._state.value.copy(isProcessing = false, showFreshFundsWait = true)
            return
        }

        // Для режима 3 сумма считается по пулу и делится по close-долям;
        // в остальных режимах claimParticipants уходят в executePayments напрямую.
        var payoutParticipants = current.claimParticipants
        // Only mode 3 replaces the participant list, and only mode 3 skips the counter update
        // after the payment.
        if (record.vaultMode == 3) {
            // FAIL-CLOSED: без свежего скана выплату не отправляем.
            // Результат предварительной проверки используется повторно, если он есть.
            val funds = fresh ?: try {
                HeirPayoutService.fundsStatusFresh(
                    vaultKey, viewKey, anchor, scanFloor,
                )
            } catch (e: Exception) {
                null
            }
            if (funds == null) {
                model._state.value = model._state.value.copy(
                    isProcessing = false,
                    errorMessage = model.netAware("Скан Хранилища недоступен — повторите позже"),
                )
                return
            }
            // totalSent adds up everything the vault has received: unlocked, locked, spent and
            // mempool-spent. Spends still in the mempool already count as claimed. For example, 5
            // unlocked, 2 locked, 3 spent and 1 in the mempool give totalDeposited 11 and
            // totalClaimed 4.
            val totalSent = funds.unlockedPiconero + funds.lockedPiconero + funds.spentPiconero + funds.mempoolSpentPiconero
            val alreadySpent = funds.spentPiconero + funds.mempoolSpentPiconero
            val result = PayoutCalculator.calculateClaim(
                PayoutCalculator.ScheduleInput(
                    payoutType = record.payoutType,
                    payoutPercent = record.payoutPercent,
                    totalDeposited = totalSent,
                    totalClaimed = alreadySpent,
                    termEnd = record.termEnd,
                    nextPayout = record.nextPayout,
                    payoutInterval = record.payoutInterval,
                    current = System.currentTimeMillis() / 1000,
                ),
            )
            // A zero or negative amount is rejected the same way as canClaim false. If the
            // calculator gives no reason, the fixed schedule message is shown instead.
            if (!result.canClaim || result.amount <= 0) {
                model._state.value = model._state.value.copy(
                    isProcessing = false,
                    errorMessage = result.reason ?: "Выплата 0 (проверьте параметры графика)",
                )
                return
            }
            // The claim amount is split by the close shares from the model, and the result
            // replaces claimParticipants for the send.
            payoutParticipants = PayoutCalculator.splitByBp(result.amount, model.closeSharesOf())
        }

        val result = HeirPayoutService.executePayments(
            model.getApplication<Application>(),
            vaultKey,
            viewKey,
            anchor,
            payoutParticipants,
            scanFloor,
            null,
        )

        if (!result.success) {
            // The failure report is saved before the error state is published. A null service
            // message falls back to "payout failed" in the report only.
            model.saveReport("payout", false, result.errorMessage ?: "payout failed")
            model._state.value = model._state.value.copy(
                isProcessing = false,
                errorMessage = model.netAware(result.errorMessage),
            )
            return
        }

        // Обновляем счётчики (кроме режима пула)
        if (record.vaultMode != 3) {
            // nextPayout moves forward one interval from its previous scheduled value, not from
            // the current time. For example, nextPayout 1000 with interval 600 becomes 1600 even
            // when the payout runs late. totalClaimed grows by the amount actually sent.
            val updated = record.copy(
                totalClaimed = record.totalClaimed + result.totalPiconero,
                nextPayout = record.nextPayout + record.payoutInterval,
            )
            db.vaultRecordDao().upsert(updated)
            // Replacing loadedRecord means later actions in the model read the updated counters
            // without reloading them.
            model.loadedRecord = updated
        }

        // Пишем одну запись в tx_history
        val tx = TxHistoryEntity(
            commitment = record.commitment,
            txHash = result.txHash ?: "",
            txType = 2,  // payout
            amount = result.totalPiconero,
            timestamp = System.currentTimeMillis(),
            status = TxHistoryEntity.STATUS_CONFIRMED,
            blockHeight = 0L,
            error = null,
        )
        // The history row stores the timestamp in milliseconds, while calculateClaim was given
        // seconds. A missing txHash is stored as an empty string, and blockHeight starts at 0.
        db.txHistoryDao().insert(tx)
        model.logAudit(db, "heirs_payout_executed", result)
        // In the success state, each amount is divided by 1e12 and shown in XMR to four decimals,
        // so 1500000000000 piconero shows as 1.5000 XMR. The heir count fills %d, and
        // claimParticipants is cleared.
        PvLog.log(
            "HEIRS",
            "\u04242 batch-выплата наследникам: ${result.totalPiconero} piconero, " +
                        "участников=${current.claimParticipants.size}, tx=${result.txHash?.take(12)}...",
        )

        // Итог: создатель и суммы участников
        model._state.value = model._state.value.copy(
            isProcessing = false,
            successMessage = model.vmStrings().heirsOkNofN.replace("%d", current.heirs.size.toString()),
            vaultAddress = anchor,
            distributionPreview = result.participants.map {
                "${if (it.isCreator) model.vmStrings().heirsCreator else it.name}: %.4f XMR"
                    .format(it.amountPiconero / 1e12)
            },
            claimParticipants = emptyList(),
            lastTxHash = result.txHash,
        )
        // Снимок отчёта на диск.
        model.saveReport("payout", true,
            "${model.vmStrings().heirsOkNofN.replace("%d", current.heirs.size.toString())}\n" +
                result.participants.joinToString("\n") {
                    "${if (it.isCreator) model.vmStrings().heirsCreator else it.name}: %.4f XMR"
                        .format(it.amountPiconero / 1e12)
                } +
                (result.txHash?.let { "\nTX: $it" } ?: ""))
    }
}

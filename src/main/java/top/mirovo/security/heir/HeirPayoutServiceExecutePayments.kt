/*
 * Pays every participant from the vault in one batch transaction and reports the outcome as a
 * BatchResult. It passes the signing gate, checks the participant list and the total, then checks
 * the total against the unlocked balance that was verified by key image before anything is signed.
 * It builds the outputs as JSON and signs them through closeExecute, or through closeExecuteV2
 * when a verify envelope is present. It then relays the signed transaction. If the relay gives
 * back no txid, a fresh funds status decides whether the funds have already left the vault.
 */
package top.mirovo.security.heir

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.PvLog
import top.mirovo.security.SigningGate
import top.mirovo.security.heir.HeirPayoutService.BatchResult
import top.mirovo.security.heir.HeirPayoutService.PayoutVerify
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.payout.PayoutCalculator

/**
 * Выплата всем участникам одной batch-транзакцией с vault, с проверкой остатка по key-image.
 */
internal class HeirPayoutServiceExecutePayments(
    private val context: Context,
    private val participants: List<PayoutCalculator.Participant>,
    private val spendKey: ByteArray,
    private val viewKey: ByteArray,
    private val scanFrom: Long,
    private val vaultAddress: String,
    private val verify: PayoutVerify?,
) {
    /**
     * Every Exception thrown by any step ends in a failed BatchResult, so callers read the result
     * instead of catching.
     */
    suspend operator fun invoke(): BatchResult {
        try {
        // Единый gate подписи.
        SigningGate.ensure(context, "PAYOUT_BATCH")
        // An empty list returns before any funds query or signing.
        if (participants.isEmpty()) return BatchResult(false, errorMessage = "Нет участников выплаты")
        // Amounts are summed as Long; two participants at 0 give a total of 0, which is refused on
        // the next line.
        val total = participants.sumOf { it.amountPiconero }
        if (total <= 0L) return BatchResult(false, errorMessage = "Сумма выплаты 0")

        // T4: при нехватке проверенного по key-image остатка — отказ ещё до подписи.
        val status = HeirPayoutService.fundsStatusCached(spendKey, viewKey, scanFrom, vaultAddress, true)
        // Высоты блоков созревших входов — для native-подписи.
        val unlockedIncoming = status.incoming.filter { it.mature }.map { it.block }
        // The refusal applies only when key images were checked; when kiChecked is false, signing
        // goes ahead without comparing amounts. Example: unlocked 500 against a total of 600 is
        // refused before signing.
        if (status.kiChecked && status.unlockedPiconero < total) {
            PvLog.log("CLOSE", "T4: выплата $total > KI-остаток ${status.unlockedPiconero} — часть выходов потрачена, откат ДО broadcast")
            return BatchResult(false, errorMessage = "Сумма выплаты $total превышает доступный остаток ${status.unlockedPiconero} piconero (часть выходов уже потрачена — проверка key-image). Повторная трата невозможна.")
        }
        // Builds one {address, amount} object per participant, in list order.
        val outputsJson = JSONArray().apply {
            participants.forEach { put(JSONObject().apply { put("address", it.address); put("amount", it.amountPiconero) }) }
        }.toString()
        // S3.2b: при наличии verify — сверка с полученным конвертом (closeExecuteV2),
        // иначе легаси-путь closeExecute.
        val exec = when (val v = verify) {
            // A null verify takes the call without envelope, seed or mode; otherwise the verify
            // fields go to closeExecuteV2.
            null -> {
                PvLog.log("PVV", "executePayments: verify=null — сверка с БЧ недоступна, путь легаси (S3.2b)")
                MoneroConfigPublisher.closeExecute(spendKey, viewKey, vaultAddress, unlockedIncoming, outputsJson)
            }
            else -> MoneroConfigPublisher.closeExecuteV2(spendKey, viewKey, vaultAddress, unlockedIncoming, outputsJson, v.envelope, v.seed32, v.k2, v.mode)
        }

        val txHex = exec.txHex
        // Nothing was broadcast here, but participants and total are still returned so the failure
        // can be reported.
        if (!exec.ok || txHex.isNullOrBlank()) {
            return BatchResult(false, participants = participants, totalPiconero = total, errorMessage = "Подпись batch-TX не удалась: ${exec.error}")
        }
        // A non-null txid means the relay accepted the transaction.
        val txid = HeirPayoutService.relaySignedTx(txHex)
        if (txid != null) {
            PvLog.log("CLOSE", "executePayments ok: total=$total fee=${exec.feeAtomic} change=${exec.changeAtomic}, tx=${txid.take(12)}…")
            return BatchResult(true, txHash = txid, participants = participants, totalPiconero = total)
        }
        // Ответ relay потерян: если по свежему статусу средства уже выведены
        // (остатка нет или почти все входы потрачены в mempool), выплата засчитывается.
        val refreshed = try { HeirPayoutService.fundsStatusRetried(spendKey, viewKey, scanFrom) } catch (_: Exception) { null }
        // If the refresh fails, the result is null and counts as not spent. Otherwise the funds
        // count as gone when the total balance is zero or less, or when key images were checked
        // and mempool spends reach 90% of the inputs. Example: inAtomic 1_000_000 gives a
        // threshold of 900_000, and integer division truncates.
        val mempoolSpent = refreshed != null && (refreshed.unlockedPiconero + refreshed.lockedPiconero <= 0 ||
                (refreshed.kiChecked && refreshed.mempoolSpentPiconero >= exec.inAtomic * 9 / 10))
        if (mempoolSpent) {
            PvLog.log("CLOSE", "b214 self-heal claim: ответ relay потерян, но средства выведены " +
                    "(total=${refreshed!!.unlockedPiconero + refreshed.lockedPiconero}, " +
                    "mempool_spent=${refreshed.mempoolSpentPiconero}, in=${exec.inAtomic}) — выплата засчитана")
            // If the localized note can't be looked up, the result is an empty string, which
            // becomes null below.
            val relayNote = try {
                Strings.forLang(LocaleProvider.getLang()).closeRelaySelfHealed
            } catch (_: Exception) { "" }
            // Counts as success with no txid, because the txid was never received.
            return BatchResult(true, txHash = null, participants = participants, totalPiconero = total, note = relayNote.ifBlank { null })
        }
        // The transaction was signed, but there is neither a txid nor evidence that the funds
        // left.
        return BatchResult(false, participants = participants, totalPiconero = total, errorMessage = "TX подписана, но не принята сетью (broadcast failed)")
        } catch (e: Exception) {
            PvLog.log("CLOSE", "executePayments: ${e.message ?: "?"}")
            // This path carries no participants or total.
            return BatchResult(false, errorMessage = "Выплата не удалась: ${e.message}")
        }
    }
}

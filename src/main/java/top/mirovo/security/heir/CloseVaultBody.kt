/*
 * Closes a vault in one pass: after the signing gate, it scans the vault's funds, gets a close
 * quote and checks it against the scan. It then splits what is left after fees among the
 * participants, has the close transaction signed, and relays it. The scan's incoming block
 * heights, the last participant's address and the participant count are reused by both the quote
 * and the signing call. Every outcome, including any exception thrown on the way, comes back as a
 * BatchResult instead of propagating.
 */
package top.mirovo.security.heir

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.PvLog
import top.mirovo.security.SigningGate
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.payout.PayoutCalculator

/**
 * Тело закрытия vault: скан средств, котировка, раздел между участниками,
 * подпись и рассылка транзакции закрытия.
 */
internal suspend fun closeVaultBlock(
        context: Context,
        shares: List<PayoutCalculator.ParticipantShare>,
        spendKey: ByteArray,
        viewKey: ByteArray,
        scanFrom: Long,
        vaultAddress: String,
        verify: HeirPayoutService.PayoutVerify?
    ): HeirPayoutService.BatchResult {
        return try {
            // The gate runs before any scan or signing; if it throws, the outer catch turns that
            // into a failed result.
            SigningGate.ensure(context, "PAYOUT_CLOSE")
            // With no participants, nothing is scanned or quoted.
            if (shares.isEmpty()) return HeirPayoutService.BatchResult(false, errorMessage = "Нет участников закрытия")

            val tFunds = SystemClock.elapsedRealtime()
            val funds = HeirPayoutService.fundsStatusCached(spendKey, viewKey, scanFrom, vaultAddress, true)
            // These block heights go unchanged to every quote attempt and to the signing call
            // below.
            val blocks = funds.incoming.map { it.block }
            val tFundsMs = SystemClock.elapsedRealtime() - tFunds
            // Locked funds count too, so a vault holding only locked outputs still goes on to the
            // quote.
            val totalFunds = funds.unlockedPiconero + funds.lockedPiconero
            if (totalFunds <= 0L) {
                // Нулевой скан при недавнем положительном итоге и без потраченных
                // выходов считается недостоверным — закрытие отклоняется.
                val lastSeen = MoneroConfigPublisher.recentGoodFunds(vaultAddress)
                // A missing recent total counts as 0. For example, spent 0 with a last-seen 500000
                // is refused, but a null last-seen closes without payout.
                if (funds.spentPiconero == 0L && (lastSeen ?: 0L) > 0L) {
                    PvLog.log("CLOSE", "b233 zero-guard: скан вернул 0 (spent=0, ki_checked=${funds.kiChecked}) при недавнем итоге $lastSeen piconero — закрытие ОТЛОНЕНО (флаг)")
                    return HeirPayoutService.BatchResult(
                        false,
                        errorMessage = "Остаток 0 недостоверен: недавний скан показывал $lastSeen piconero при отсутствии потраченных — обновите статус средств и повторите"
                    )
                }
                PvLog.log("CLOSE", "closeVault: остаток 0 (ki_checked=${funds.kiChecked}) — закрытие без выплат (директива: закрывать в любом случае)")
                // Success here builds and relays no transaction.
                return HeirPayoutService.BatchResult(true, closedWithoutPayout = true)
            }
            PvLog.log("CLOSE", "key-image: ki_checked=${funds.kiChecked} spent=${funds.spentPiconero} piconero, mempool_spent=${funds.mempoolSpentPiconero} piconero")
            // Адрес последнего участника, при пустом — адрес самого vault.
            val primaryAddr = shares.last().address.let { if (it.isBlank()) vaultAddress else it }
            // Повторяются только сетевые отказы котировки: до 5 попыток с растущей паузой.
            val tQuote = SystemClock.elapsedRealtime()
            // This counts attempts rather than retries, and the timing log below reports it as
            // attempts.
            var quoteTry = 1
            var quote = MoneroConfigPublisher.closeQuote(spendKey, viewKey, primaryAddr, blocks, shares.size)
            // Only the first attempt plus four retries run, with waits of 4, 6, 8 and 10 s (28 s
            // at most); the wait suspends, so a cancelled caller stops there.
            while (!quote.ok && quote.kind == "network" && quoteTry < 5) {
                quoteTry++
                PvLog.log("CLOSE", "closeVault: quote network fail, retry $quoteTry/5: ${quote.error}")
                kotlinx.coroutines.delay(2000L * quoteTry)
                quote = MoneroConfigPublisher.closeQuote(spendKey, viewKey, primaryAddr, blocks, shares.size)
            }
            val tQuoteMs = SystemClock.elapsedRealtime() - tQuote
            PvLog.log("CLOSE", "closeVault timing: funds=${tFundsMs}ms quote=${tQuoteMs}ms attempts=$quoteTry ok=${quote.ok}")
            // A non-network failure lands here after the first attempt; a network failure lands
            // here only after the fifth.
            if (!quote.ok) {
                return HeirPayoutService.BatchResult(false, errorMessage = "Котировка закрытия не удалась: ${quote.error}")
            }
            // Котировка без проверки key-image больше KI-остатка — в ней потраченные выходы.
            if (!quote.kiChecked && funds.kiChecked && quote.inAtomic > funds.unlockedPiconero) {
                // For example, a quote input of 1000000 against a key-image-checked unlocked
                // balance of 800000 is refused before anything is signed.
                PvLog.log("CLOSE", "T4: котировка ${quote.inAtomic} > KI-остаток ${funds.unlockedPiconero} — потраченные выходы в котировке, откат ДО broadcast")
                return HeirPayoutService.BatchResult(
                    false,
                    errorMessage = "Котировка включает уже потраченные выходы (${quote.inAtomic} > доступного ${funds.unlockedPiconero} piconero, проверка key-image). Повторная трата невозможна — обновите статус средств и повторите попытку."
                )
            }
            // Комиссию резервируем в двойном размере
            val available = quote.inAtomic - 2 * quote.feeAtomic
            // For example, inputs of 1000000 with a fee of 30000 leave 940000 to split, and that
            // is the total reported on a normal success.
            if (available <= 0L) return HeirPayoutService.BatchResult(false,
                errorMessage = "Баланс не покрывает комиссию сети (входы ${quote.inAtomic}, комиссия ~${quote.feeAtomic})")

            val splits = PayoutCalculator.closeSplit(available, shares)

            val participants = JSONArray()
            // Zero amounts are left out of the payload, but splits is still returned in full.
            splits.filter { it.amountPiconero > 0 }.forEach {
                participants.put(JSONObject().apply {
                    put("address", it.address)
                    put("amount", it.amountPiconero)
                })
            }
            // The string check catches the case where every split came out zero.
            if (participants.toString() == "[]") return HeirPayoutService.BatchResult(false, errorMessage = "Нет участников выплаты")

            // With verify present, its envelope, seed and mode go to the V2 signer; without it,
            // the same payload is signed by the plain execute call.
            val exec = if (verify != null) {
                MoneroConfigPublisher.closeExecuteV2(
                    spendKey, viewKey, primaryAddr, blocks, participants.toString(),
                    verify.envelope, verify.seed32, verify.k2, verify.mode
                )
            } else {
                PvLog.log("PVV", "closeVault: verify=null — сверка с БЧ недоступна, путь легаси (S3.2b)")
                MoneroConfigPublisher.closeExecute(
                    spendKey, viewKey, primaryAddr, blocks, participants.toString()
                )
            }
            val signed = exec.txHex
            // From here on, failures carry the splits and the available amount, so the caller can
            // see the planned payout.
            if (!exec.ok || signed.isNullOrBlank()) {
                return HeirPayoutService.BatchResult(false, participants = splits, totalPiconero = available,
                    errorMessage = "Подпись транзы закрытия не удалась: ${exec.error}")
            }
            // A null hash means the relay gave no answer, though the transaction may still have
            // reached the network.
            val txHash = HeirPayoutService.relaySignedTx(signed)
            if (txHash == null) {
                // Ответ relay потерян: по повторному скану проверяем, ушли ли средства фактически.
                val after = try { HeirPayoutService.fundsStatusRetried(spendKey, viewKey, scanFrom) } catch (ignored: Exception) { null }
                // Средства выведены: остаток 0 либо (при проверке key-image) в mempool ушло не меньше 90% входов.
                val allOut = after != null && ((after.unlockedPiconero + after.lockedPiconero) <= 0L ||
                        (after.kiChecked && after.mempoolSpentPiconero >= exec.inAtomic * 9L / 10L))
                return if (allOut) {
                    PvLog.log("CLOSE", "b199 self-heal: ответ relay потерян, но средства выведены (total=${after!!.unlockedPiconero + after.lockedPiconero}, mempool_spent=${after.mempoolSpentPiconero}, in=${exec.inAtomic}) — закрытие засчитано")
                    // A self-healed result has no tx hash, and its total is inputs minus the
                    // signer's fee rather than the quote-based available amount.
                    HeirPayoutService.BatchResult(
                        success = true,
                        participants = splits,
                        totalPiconero = exec.inAtomic - exec.feeAtomic,
                        note = try {
                            // A blank or failing localized string leaves the note null.
                            Strings.forLang(LocaleProvider.getLang()).closeRelaySelfHealed.ifBlank { null }
                        } catch (ignored: Exception) { null }
                    )
                } else {
                    HeirPayoutService.BatchResult(false, participants = splits, totalPiconero = available,
                        errorMessage = "TX подписана, но не принята сетью (broadcast failed)")
                }
            }
            // Only the first twelve characters of the hash are logged.
            PvLog.log("CLOSE", "closeVault ok: in=${quote.inAtomic} fee=${exec.feeAtomic} change=${exec.changeAtomic} → участников ${splits.size}, tx=${txHash.take(12)}…")
            HeirPayoutService.BatchResult(true, txHash = txHash, participants = splits, totalPiconero = available)
        } catch (e: Exception) {
            // A null message is logged as "?" but is shown as "null" in the returned error text.
            PvLog.log("CLOSE", "closeVault: ${e.message ?: "?"}")
            HeirPayoutService.BatchResult(false, errorMessage = "Закрытие не удалось: ${e.message}")
        }
    }

/*
 * Moves a piconero amount from the period wallet to one destination address in a single signed
 * transaction, running on the IO dispatcher. It checks the signing gate and reads cached funds
 * status to get the block heights of mature incoming outputs. It refuses when the
 * key-image-checked unlocked balance is too small, then signs through closeExecute and relays the
 * hex. A failed relay is checked again against fresh funds status and can still count as success.
 * Every outcome, including any caught Exception, comes back as a BatchResult instead of being
 * thrown.
 */
package top.mirovo.security.heir

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.mirovo.security.PvLog
import top.mirovo.security.SigningGate
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.payout.PayoutCalculator

/**
 * Перенос средств на адрес назначения одним расходным TX из зрелых входов
 * кошелька периода; сдача уходит на changeAddress.
 */
internal suspend fun sweepToAddressBlock(
    context: Context,
    amountPiconero: Long,
    spendKey: ByteArray,
    viewKey: ByteArray,
    scanFrom: Long,
    changeAddress: String,
    destAddress: String,
): HeirPayoutService.BatchResult = withContext(Dispatchers.IO) {
    try {
        // This runs before any other check; if it throws, the outer catch turns it into a failed
        // result.
        SigningGate.ensure(context, "PERIOD_SWEEP")
        // A zero or negative amount fails here, before any status or network call.
        if (amountPiconero <= 0L) return@withContext HeirPayoutService.BatchResult(false, null, emptyList(), 0L, "Сумма переноса средств 0")
        // Высоты блоков зрелых входящих выходов.
        val st = HeirPayoutService.fundsStatusCached(spendKey, viewKey, scanFrom, changeAddress, true)
        // Only mature outputs pass their block heights to closeExecute, so immature outputs are
        // left out of what it receives.
        val heights = st.incoming.filter { it.mature }.map { it.block }
        // Остаток по key-image меньше суммы: часть выходов уже потрачена, откат до broadcast.
        if (st.kiChecked && st.unlockedPiconero < amountPiconero) {
            PvLog.log(
                "CLOSE",
                "T4: перенос средств $amountPiconero > KI-остаток ${st.unlockedPiconero} " +
                    "— часть выходов потрачена, откат ДО broadcast",
            )
            return@withContext HeirPayoutService.BatchResult(
                false, null, emptyList(), 0L,
                "Сумма переноса средств $amountPiconero превышает доступный остаток ${st.unlockedPiconero} piconero " +
                    "(проверка key-image). Повторная трата невозможна.",
            )
        }
        // The destination array holds exactly one entry. Change is not listed here because
        // changeAddress is passed to closeExecute separately.
        val dest = JSONArray().apply { put(JSONObject().apply { put("address", destAddress); put("amount", amountPiconero) }) }
        val res = MoneroConfigPublisher.closeExecute(
            spendKey, viewKey, changeAddress, heights, dest.toString(),
        )
        // The result fails when ok is false or txHex is null or blank; the message embeds
        // res.error as given.
        if (!res.ok || res.txHex.isNullOrBlank()) return@withContext HeirPayoutService.BatchResult(false, null, emptyList(), 0L, "Подпись переноса средств не удалась: ${res.error}")
        val txid = HeirPayoutService.relaySignedTx(res.txHex)
        if (txid == null) {
            // Релей не удался, но TX мог уйти в сеть: если средства уже выведены
            // (остаток пуст или почти все входы потрачены в mempool), перенос засчитывается.
            val healed = try {
                val rst = HeirPayoutService.fundsStatusRetried(spendKey, viewKey, scanFrom)
                val total = rst.unlockedPiconero + rst.lockedPiconero
                // The threshold is 90% of inAtomic with integer division: for inAtomic 1,000,000
                // the threshold is 900,000, so 900,000 or more spent in mempool counts as swept.
                if (total <= 0L || (rst.kiChecked && rst.mempoolSpentPiconero >= res.inAtomic * 9L / 10L)) {
                    PvLog.log(
                        "CLOSE",
                        "b288 self-heal sweep: средства выведены (total=$total) — перенос средств засчитан",
                    )
                    true
                } else false
            } catch (_: Exception) { false }
            // A healed success has a null txid, so callers get the amount and participant but no
            // transaction id.
            if (healed) {
                return@withContext HeirPayoutService.BatchResult(
                    true, null,
                    listOf(PayoutCalculator.Participant("", destAddress, 10000, amountPiconero)),
                    amountPiconero, null,
                )
            }
            return@withContext HeirPayoutService.BatchResult(false, null, emptyList(), 0L, "TX переноса средств подписана, но не принята сетью (broadcast failed)")
        }
        // Only the first 12 characters of the txid are logged.
        PvLog.log("CLOSE", "b288 sweepToAddress ok: amount=$amountPiconero → кошелёк периода, change=$changeAddress, tx=${txid.take(12)}…")
        // The participant list and total match the healed path, with the whole amount credited to
        // destAddress.
        HeirPayoutService.BatchResult(
            true, txid,
            listOf(PayoutCalculator.Participant("", destAddress, 10000, amountPiconero)),
            amountPiconero,
            null,
        )
    } catch (e: Exception) {
        PvLog.log("CLOSE", "sweepToAddress: ${e.message ?: "?"}")
        // Any Exception from the steps above ends here with its message appended.
        HeirPayoutService.BatchResult(false, null, emptyList(), 0L, "Перенос не удался: ${e.message}")
    }
}

/*
 * Builds a plan for closing a vault: it reads the vault's balance, gets a close quote, and splits
 * what remains after fees among the given shares. It runs on the IO dispatcher. It uses the
 * prefetched funds if given, otherwise a cached funds lookup, then quotes against the incoming
 * blocks and the share count. Every outcome, a thrown exception included, is returned as a
 * ClosePlan, with ok false and a message on failure.
 */
package top.mirovo.security.heir

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.heir.HeirPayoutService.ClosePlan
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroConfigPublisher.FundsStatus
import top.mirovo.security.payout.PayoutCalculator
import top.mirovo.security.payout.PayoutCalculator.ParticipantShare

internal suspend fun HeirPayoutService.closePlanBlock(
    spendKey: ByteArray,
    viewKey: ByteArray,
    scanFrom: Long,
    vaultAddress: String,
    shares: List<ParticipantShare>,
    prefetchedFunds: FundsStatus? = null,
): ClosePlan = withContext(Dispatchers.IO) {
    try {
        // Empty shares are rejected before any network work, which keeps the later shares.last()
        // call from failing.
        if (shares.isEmpty()) ClosePlan(false, "Нет участников закрытия")
        else {
            var tFunds = 0L; var tQuote = 0L
            val tok = android.os.SystemClock.elapsedRealtime()
            // When prefetchedFunds is passed, the lookup is skipped, so tFunds then measures
            // almost nothing.
            val f = prefetchedFunds ?: fundsStatusCached(spendKey, viewKey, scanFrom, vaultAddress, false)
            tFunds = android.os.SystemClock.elapsedRealtime() - tok
            val total = f.unlockedPiconero + f.lockedPiconero
            // Nothing left to pay counts as success with zeroBalance, not as an error.
            if (total <= 0L) ClosePlan(true, zeroBalance = true)
            else {
                // Funds go to the last participant; a blank address falls back to the vault address.
                val recipientAddr = shares.last().address
                val sendAddr = if (recipientAddr.isBlank()) vaultAddress else recipientAddr
                tQuote = android.os.SystemClock.elapsedRealtime()
                // tQuote holds a start timestamp here and is turned into a duration after the
                // retry loop.
                var q = MoneroConfigPublisher.closeQuote(
                    spendKey, viewKey, sendAddr, f.incoming.map { it.block }, shares.size)
                // Network failures are retried, up to 5 attempts in total, with a growing pause.
                var attempts = 1
                // Only failures whose kind is "network" are retried, and any other failure leaves
                // at once. The pauses before attempts 2 to 5 are 4, 6, 8 and 10 seconds.
                while (!q.ok && q.kind == "network" && attempts < 5) {
                    attempts++
                    top.mirovo.security.PvLog.log("CLOSE",
                        "closePlan: quote network fail, retry " + attempts + "/5: " + q.error)
                    // This suspends, so a cancelled caller stops here.
                    kotlinx.coroutines.delay(attempts * 2000L)
                    q = MoneroConfigPublisher.closeQuote(
                        spendKey, viewKey, sendAddr, f.incoming.map { it.block }, shares.size)
                }
                tQuote = android.os.SystemClock.elapsedRealtime() - tQuote
                top.mirovo.security.PvLog.log("CLOSE",
                    "closePlan timing: funds=" + tFunds +
                        "ms quote=" + tQuote + "ms attempts=" + attempts + " ok=" + q.ok)
                if (!q.ok) ClosePlan(false,
                    "Котировка закрытия не удалась: ${q.error}")
                else {
                    // Two fees are reserved out of the inputs before splitting.
                    val payable = q.inAtomic - 2 * q.feeAtomic
                    // With inputs of 1,000,000 and a fee of 300,000, payable is 400,000; a fee of
                    // 500,000 gives 0 and fails. totalUnspent comes from the funds scan, while
                    // base comes from the quote's inputs, so the two can differ.
                    if (payable <= 0L) ClosePlan(false,
                        "Баланс не покрывает комиссию сети (входы ${q.inAtomic}, " +
                            "комиссия ~${q.feeAtomic})")
                    else ClosePlan(
                        ok = true,
                        totalUnspent = total,
                        lockedIncluded = f.lockedPiconero,
                        feeAtomic = q.feeAtomic,
                        base = payable,
                        participants = PayoutCalculator.closeSplit(payable, shares),
                    )
                }
            }
        }
    } catch (e: Exception) {
        // The log falls back to "?" when the message is null, but the returned text interpolates
        // it as "null".
        top.mirovo.security.PvLog.log("CLOSE", "closePlan: ${e.message ?: "?"}")
        ClosePlan(false, "План закрытия не удался: ${e.message}")
    }
}

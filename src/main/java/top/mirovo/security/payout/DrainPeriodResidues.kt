/*
 * Sweeps the unlocked balance of one past period wallet into the vault address. It loads the
 * period schedule and returns null unless a fresh scan of the vault wallet shows spending. It then
 * walks period indexes in order. For each period it gets a cached block hash at that period's
 * target height, derives the period wallet from the seed and that hash, scans it, and sweeps the
 * mature amount minus a fee reserve. The first successful sweep ends the call; a missing hash,
 * underivable keys or a failed sweep throws.
 */
package top.mirovo.security.payout

import android.content.Context
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Дренаж остатков прошедших периодов на адрес хранилища.
 * Периоды перебираются по np(i); первый период вне [0, termEnd) или в будущем завершает перебор.
 * Нечего дренировать → null; сбой → исключение.
 */
internal class DrainPeriodResidues(
    private val context: Context,
    private val record: VaultRecordEntity,
    private val vaultAddress: String,
    private val vaultSpend: ByteArray,
    private val vaultView: ByteArray,
    private val seed32: ByteArray,
) {
    suspend fun drain(): Pair<String, Long>? {
        val sched = PeriodWalletEngine.schedule(context, record) ?: return null
        val netCode = MoneroConfigPublisher.netCodeFromAddress(vaultAddress) ?: error("Сеть адреса не распознана")
        val nowSec = System.currentTimeMillis() / 1000L
        val vaultScanFrom = VaultMetaPrefs.scanFloor(context, record.commitment, record.moneroPubHeight, null)
        // без трат с кошелька хранилища дренировать нечего
        val walletFacts = HeirPayoutService.fundsStatusFresh(vaultSpend, vaultView, vaultAddress, vaultScanFrom)
        // Confirmed and mempool spends both count, so a still-pending outgoing transfer already
        // allows draining.
        val hasOutgoing = walletFacts.spentPiconero != 0L || walletFacts.mempoolSpentPiconero != 0L
        if (!hasOutgoing) return null
        for (i in 0 until 4096) {
            val npI = sched.np(i)
            // The loop breaks rather than skips, so once one np value is non-positive, at or past
            // termEnd, or in the future, no later index is checked.
            if (npI <= 0L || npI >= sched.termEnd || npI > nowSec) break
            // пропускаем периоды, чья целевая высота ещё не могла быть достигнута (~120 с на блок, запас 15)
            val keyTargetHeight = sched.keyTargetHeight(i)
            // Integer division floors the elapsed block count, so a target up to 15 blocks beyond
            // that floor is still attempted.
            val kCap = record.moneroPubHeight + (nowSec - sched.pubTime) / PeriodWalletEngine.BLOCK_SEC + 15L
            if (keyTargetHeight > kCap) continue
            val blockHash = PeriodWalletEngine.blockHashCached(context, netCode.toByte(), keyTargetHeight, record.moneroPubHeight)
                ?: error("Хеш блока периода $i недоступен (нет кворума §41.9) — дренаж/закрытие отложены")
            val keys = PeriodWalletEngine.derivePeriodWalletNative(netCode.toByte(), seed32, blockHash, i)
                ?: error("Кошелёк периода $i не материализован (К2-натив)")
            try {
                val scan = HeirPayoutService.fundsStatusFresh(keys.spend, keys.view, keys.address, sched.unlockHeight(i))
                val mature = scan.unlockedPiconero
                if (mature <= 0L) continue
                val matureHeights = scan.incoming.filter { it.mature }.map { it.block }
                // запас комиссии: 2.25× от оценки; без оценки — без запаса
                val fee = try {
                    val feeAtomic = MoneroConfigPublisher.closeQuote(keys.spend, keys.view, vaultAddress, matureHeights, 1).feeAtomic
                    // Integer arithmetic: a feeAtomic of 1001 gives 2002 + 250 = 2252 reserved.
                    2L * feeAtomic + feeAtomic / 4L
                } catch (_: Exception) { 0L }
                val sweepable = mature - fee
                // A period whose mature balance doesn't exceed the reserve is skipped, not treated
                // as a failure.
                if (sweepable <= 0L) continue
                val result = HeirPayoutService.sweepToAddress(
                    context, keys.spend, keys.view, keys.address, vaultAddress,
                    sweepable, sched.unlockHeight(i)
                )
                if (!result.success) error(result.errorMessage ?: "Дренаж периода $i не удался")
                PvLog.log(
                    "K2CLOSE",
                    "b289 дренаж периода $i: $sweepable piconero → транзитный, tx=${result.txHash?.take(12) ?: "?"}…"
                )
                // Only the first swept period is returned, so each call moves at most one period's
                // funds; a null hash becomes an empty string.
                return (result.txHash ?: "") to sweepable
            } finally {
                // Runs on every exit from the try block, including continue, the thrown error and
                // the return, so each period's keys are wiped before the next period is derived.
                keys.zeroize()
            }
        }
        return null
    }
}

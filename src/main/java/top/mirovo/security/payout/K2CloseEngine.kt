/*
 * Computes the planned payout heights for a vault record and exposes suspend entry points that
 * evaluate close state, evaluate payout state, execute the payout and drain period residues. Each
 * entry point switches to Dispatchers.IO and hands the same record, seed, vault keys and address
 * to a body function or drainer. The closeHeights function is pure arithmetic on record fields.
 * The k2WaitNote function turns a remaining block count into user-facing text at two minutes per
 * block.
 */
package top.mirovo.security.payout

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService

/**
 * K2 payout-close engine: оценка состояния замыкания колодца, выплата
 * и сбор остатков периодов. Вся работа выполняется на Dispatchers.IO.
 */
object K2CloseEngine {

    /**
     * Result of evaluate. Only status is required. Every other field defaults to zero, false, an
     * empty string or null, so a caller fills in just the values that apply to its status.
     */
    data class CloseEval(
        val status: String,
        val scheduledHeight: Long = 0,
        val unlockHeight: Long = 0,
        val tipHeight: Long = 0,
        val remainingBlocks: Long = 0,
        val noNet: Boolean = false,
        val periodAddress: String = "",
        val transitTotal: Long = 0,
        val periodTotal: Long = 0,
        val paidPiconero: Long = 0,
        val sweepConfirms: Long = 0,
        val matureOk: Boolean = false,
        val message: String? = null
    )

    // Плановые высоты замыкания: от высоты публикации (moneroPubHeight),
    // по 120 с на блок. Возвращает (высота выплаты, высота выплаты + окно)
    // или null, если нет высоты публикации, lock_end или времени публикации.
    fun closeHeights(record: VaultRecordEntity, pubTime: Long): Pair<Long, Long>? {
        /**
         * All three inputs must be positive, or the function returns null and there are no planned
         * heights.
         */
        if (record.moneroPubHeight > 0L && record.lockEnd > 0L && pubTime > 0L) {
            // A deltaSchema of 2 or more selects one of the two v2 branches below. Anything lower
            // uses the fixed-window rule.
            val v2 = record.deltaSchema >= 2
            val height: Long
            val window: Long
            if (v2 && record.payoutInterval > 0L) {
                // The seconds from publication to one payout interval before termEnd are converted
                // to whole blocks. Integer division drops any remainder shorter than one block.
                height = record.moneroPubHeight + (record.termEnd - record.payoutInterval - pubTime) / PeriodWalletEngine.BLOCK_SEC
                // The window is the payout interval in blocks, but never less than KEY_FLOOR.
                window = maxOf(PeriodWalletEngine.KEY_FLOOR, record.payoutInterval / PeriodWalletEngine.BLOCK_SEC)
            } else if (v2) {
                // Without a payout interval, the lock length in blocks sets both the payout height
                // and the window.
                val blocks = (record.lockEnd - pubTime) / PeriodWalletEngine.BLOCK_SEC
                height = record.moneroPubHeight + blocks
                window = maxOf(PeriodWalletEngine.KEY_FLOOR, blocks)
            } else {
                height = record.moneroPubHeight + (record.lockEnd - pubTime) / PeriodWalletEngine.BLOCK_SEC
                window = PeriodWalletEngine.DELTA
            }
            // The first value is the payout height. The second is where the window ends, computed
            // as the payout height plus the window.
            return Pair(height, height + window)
        }
        return null
    }

    /**
     * Читает блокчейн и решает состояние замыкания колодца.
     */
    suspend fun evaluate(
        context: Context,
        record: top.mirovo.security.db.entity.VaultRecordEntity,
        seed32: ByteArray,
        vaultSpend: ByteArray,
        vaultView: ByteArray,
        vaultAddress: String
    ): CloseEval = withContext(Dispatchers.IO) {
        // evaluateBody takes vaultAddress, seed32, vaultSpend, vaultView in that order: all three
        // keys are ByteArray, so they are passed by name.
        evaluateBody(context, record, vaultAddress = vaultAddress, seed32 = seed32, vaultSpend = vaultSpend, vaultView = vaultView)
    }

    suspend fun evaluatePayoutState(
        context: Context,
        record: VaultRecordEntity,
        seed32: ByteArray,
        vaultSpend: ByteArray,
        vaultView: ByteArray,
        vaultAddress: String
    ): K2CloseResult = withContext(Dispatchers.IO) {
        evaluatePayoutStateBody(context, record, seed32, vaultSpend, vaultView, vaultAddress)
    }

    // Пояснение ожидания блока разблокировки; блок ≈ 2 минуты.
    internal fun k2WaitNote(remainingBlocks: Long): String =
        if (remainingBlocks > 0L) {
            "Блок разблокировки ещё не наступил. Осталось времени ~" + remainingBlocks * 2L + " минут."
        } else {
            "Блок разблокировки ещё не наступил — кворум ещё не подтвердил блок, проверьте позже."
        }

    /**
     * Result of execute and evaluatePayoutState. Only phase is required. The hash, amount and note
     * are optional.
     */
    data class K2CloseResult(
        val phase: String,
        val txHash: String? = null,
        val amountPiconero: Long = 0,
        val note: String? = null
    )

    /**
     * The optional verifyB352 is passed through unchanged, and null is its default.
     */
    suspend fun execute(
        context: Context,
        record: VaultRecordEntity,
        seed32: ByteArray,
        vaultSpend: ByteArray,
        vaultView: ByteArray,
        vaultAddress: String,
        payAddressA: String,
        verifyB352: HeirPayoutService.PayoutVerify? = null
    ): K2CloseResult = withContext(Dispatchers.IO) {
        executeBody(context, record, seed32, vaultSpend, vaultView, vaultAddress, payAddressA, verifyB352)
    }

    /**
     * Сбор остатков с адресов периодов.
     */
    suspend fun drainPeriodResidues(
        context: Context,
        record: top.mirovo.security.db.entity.VaultRecordEntity,
        seed32: ByteArray,
        vaultSpend: ByteArray,
        vaultView: ByteArray,
        vaultAddress: String
    ): Pair<String, Long>? = withContext(Dispatchers.IO) {
        // The drainer takes the address first, then spend, then view, and the seed last. This is a
        // different order from this function's own parameters.
        DrainPeriodResidues(context, record, vaultAddress, vaultSpend, vaultView, seed32).drain()
    }
}

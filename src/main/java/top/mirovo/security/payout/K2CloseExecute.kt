/*
 * Closes a K2-locked vault "without payouts" over several calls, with the evaluation status from
 * K2CloseEngine deciding whether to go on. One call moves the vault's mature funds to an unlock
 * wallet derived from the block hash at the close height. While that transfer is unconfirmed,
 * calls report a waiting phase. A later call pays the unlock wallet's mature balance to address A.
 * Failures are thrown through error(), and the unlock wallet's keys are zeroized in finally after
 * derivation.
 */
package top.mirovo.security.payout

import android.content.Context
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Закрытие К2-замка «без выплат»:
 *   1) оценка замка; 2) высоты закрытия и кошелёк разблокировки; 3) средства хранилища →
 *      на кошелёк разблокировки; 4) зрелые средства кошелька разблокировки → выплата адресу A
 *      за вычетом комиссии; 5) перенос ещё не подтверждён → фаза waiting.
 * Ошибки сети/адреса/подписи только пробрасываем вызывающему.
 */
internal suspend fun executeBody(
    ctx: Context,
    vaultRecord: VaultRecordEntity,
    accountSeed: ByteArray,
    vaultSpend: ByteArray, vaultView: ByteArray, vaultAddr: String,
    payoutAddrA: String,
    verifyB352: HeirPayoutService.PayoutVerify?
): K2CloseEngine.K2CloseResult {
    val ev = K2CloseEngine.evaluate(ctx, vaultRecord, accountSeed, vaultSpend, vaultView, vaultAddr)
    // Only five statuses are handled here; any other status falls through to the closing steps.
    when (ev.status) {
        "empty" -> return K2CloseEngine.K2CloseResult("empty")
        "error" -> error(ev.message ?: "К2-замок: ошибка оценки")
        "not_due" -> error("Срок хранилища не истёк: закрытие «без выплат» недоступно (досрочного закрытия нет)")
        "waiting_block" -> error(
            if (ev.noNet) NET_NEED_MSG_OK
            else K2CloseEngine.k2WaitNote(ev.remainingBlocks)
        )
        "already_paid" -> return K2CloseEngine.K2CloseResult("already_paid", null, ev.paidPiconero)
    }
    // Прочие статусы → закрываем дальше.

    // 2) Высоты закрытия и кошелёк разблокировки.
    val createdAtMs = VaultMetaPrefs.getCreatedAt(ctx, vaultRecord.commitment)
    // The pair gives the height the unlock wallet is scanned from and the height whose block hash
    // keys it; null ends the call with an error.
    val (k3ScanHeight, k2CloseHeight) = K2CloseEngine.closeHeights(vaultRecord, createdAtMs)
        ?: error("Расчётная высота разблокировки недоступна")
    // The network byte comes from the vault address, so the unlock wallet is derived on the
    // vault's network.
    val net = MoneroConfigPublisher.netCodeFromAddress(vaultAddr)?.toByte() ?: error("Сеть адреса не распознана")
    val k3LockBlock = PeriodWalletEngine.blockHashCached(ctx, net, k2CloseHeight, vaultRecord.moneroPubHeight)
        ?: error("Хеш блока разблокировки недоступен (кворум §41.9) — «Не наступило»")
    // The unlock wallet is derived from the account seed and the close-height block hash.
    val k3 = PeriodWalletEngine.derivePeriodWalletNative(net, accountSeed, k3LockBlock, 0)
        ?: error("Кошелёк разблокировки не материализован (К2-замок)")

    // Every return and every error after derivation passes through finally, so k3 is zeroized on
    // each path.
    try {
        // 3) Зрелые средства хранилища → на кошелёк разблокировки.
        val hK = VaultMetaPrefs.scanFloor(ctx, vaultRecord.commitment, vaultRecord.moneroPubHeight, null)
        val skFresh = HeirPayoutService.fundsStatusFresh(vaultSpend, vaultView, vaultAddr, hK)
        // With no unlocked vault funds, or a margin that eats the whole balance, control skips the
        // sweep and goes on to the unlock wallet.
        if (skFresh.unlockedPiconero > 0) {
            val heightsL = skFresh.incoming.filter { it.mature }.map { it.block }
            // A failed quote stops the close: a zero fee margin would sweep the whole balance.
            val quoteFeeL = try {
                MoneroConfigPublisher.closeQuote(vaultSpend, vaultView, vaultAddr, heightsL, 1).also { if (!it.ok) error(it.error ?: "?") }.feeAtomic
            } catch (e: Exception) {
                error("Котировка комиссии переноса не удалась: ${e.message ?: "?"}")
            }
            // Запас комиссии: 2,25 × оценка.
            val feeAL = 2 * quoteFeeL + quoteFeeL / 4
            val swept = skFresh.unlockedPiconero - feeAL
            if (swept > 0) {
                val sw = HeirPayoutService.sweepToAddress(ctx, vaultSpend, vaultView, vaultAddr, k3.address, swept, hK)
                if (!sw.success) error(sw.errorMessage ?: "Перенос средств на кошелёк разблокировки не удался")
                val tag = sw.txHash?.take(12) ?: "?"
                PvLog.log("K2CLOSE", "b289 перенос средств на кошелёк разблокировки: ${sw.totalPiconero} piconero → кошелёк разблокировки, tx=$tag…")
                // The call ends after the sweep; the payout to A needs a later call once the swept
                // outputs mature.
                return K2CloseEngine.K2CloseResult("sweep", sw.txHash, sw.totalPiconero)
            }
        }
        // 4) Зрелые средства на кошельке разблокировки → выплата адресу A за вычетом комиссии.
        val g3 = HeirPayoutService.fundsStatusFresh(k3.spend, k3.view, k3.address, k3ScanHeight)
        if (g3.unlockedPiconero > 0) {
            val h3 = g3.incoming.filter { it.mature }.map { it.block }
            // The quote takes A as change address, as executePayments below does.
            val quoteFee3 = try {
                MoneroConfigPublisher.closeQuote(k3.spend, k3.view, payoutAddrA, h3, 1).also { if (!it.ok) error(it.error ?: "?") }.feeAtomic
            } catch (e: Exception) {
                error("Котировка комиссии финальной выплаты не удалась: ${e.message ?: "?"}")
            }
            val fee3 = 2 * quoteFee3 + quoteFee3 / 4
            val amount3 = g3.unlockedPiconero - fee3
            // Unlike the sweep step, a balance that cannot cover the margin is an error here, not
            // a silent skip.
            if (amount3 <= 0) {
                error("Остаток не покрывает комиссию сети (зрелый ${g3.unlockedPiconero}, комиссия ~$fee3)")
            }
            // A is the only participant and receives the whole balance minus the fee margin.
            val part3 = PayoutCalculator.Participant("", payoutAddrA, 10000, amount3, true)
            val res3 = HeirPayoutService.executePayments(ctx, k3.spend, k3.view, payoutAddrA, listOf(part3), k3ScanHeight, verifyB352)
            if (!res3.success) error(res3.errorMessage ?: "Финальная выплата не удалась")
            val tag = res3.txHash?.take(12) ?: "?"
            PvLog.log("K2CLOSE", "b289 закрытие «без выплат»: ${res3.totalPiconero} piconero → A, tx=$tag…")
            return K2CloseEngine.K2CloseResult("paid", res3.txHash, res3.totalPiconero)
        }
        // 5) Перенос ещё не созрел — ждём подтверждений.
        val lockedW = g3.lockedPiconero
        // Neither mature nor locked funds on the unlock wallet means the swept outputs are not
        // visible to the scan yet.
        if (lockedW <= 0) {
            error("Скан не видит выходов переноса средств на кошелёк разблокировки — обновите статус средств и повторите через минуту")
        }
        // The least-confirmed incoming output sets the count; an empty list gives 0.
        val confW = g3.incoming.minOfOrNull { it.confirmations } ?: 0L
        PvLog.log("K2CLOSE", "b337 ожидание переноса средств: $lockedW piconero, подтверждений $confW/10 — фаза waiting (не ошибка)")
        // This is a normal result, not an error; it carries the locked amount and the confirmation
        // count as text.
        return K2CloseEngine.K2CloseResult("waiting", null, lockedW, confW.toString())
    } finally {
        k3.zeroize()
    }
}

/**
 * Raised instead of the block wait note when evaluation reports no network during waiting_block.
 */
private const val NET_NEED_MSG_OK =
    "Нет связи с сетью Monero: сверка замочного блока недоступна. Восстановите подключение и повторите — средства хранилища в безопасности."

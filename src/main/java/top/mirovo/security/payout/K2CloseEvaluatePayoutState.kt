/*
 * Turns the raw evaluation from K2CloseEngine.evaluate into a K2CloseResult for display, running
 * on the IO dispatcher. Each engine status string maps to a result status. already_paid carries
 * the paid amount. sweep_done becomes matured or waiting, depending on matureOk. waiting_block,
 * not_due and any unrecognised status all become "error" with an explanatory note.
 */
package top.mirovo.security.payout

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.db.entity.VaultRecordEntity

/** Сводный статус контроля К2 (без авто‑вывода). */
internal suspend fun evaluatePayoutStateBody(
    context: Context,
    record: VaultRecordEntity,
    seed32: ByteArray,
    vaultSpend: ByteArray,
    vaultView: ByteArray,
    vaultAddress: String,
): K2CloseEngine.K2CloseResult = withContext(Dispatchers.IO) {
    // Key material and the record are handed straight to the engine, and
    // withContext(Dispatchers.IO) lets callers invoke this from the main thread.
    val eval = K2CloseEngine.evaluate(context, record, seed32, vaultSpend, vaultView, vaultAddress)
    // Any status not listed here falls to the last branch, which prefers eval.message over the
    // generic note.
    when (eval.status) {
        "already_paid" -> K2CloseEngine.K2CloseResult(
            "already_paid",
            amountPiconero = eval.paidPiconero,
        )
        "waiting_block" -> K2CloseEngine.K2CloseResult(
            "error",
            note = if (eval.noNet) {
                "Нет связи с сетью Monero — повторите позже"
            } else {
                // When the network is reachable, the note is built by k2WaitNote from
                // remainingBlocks.
                K2CloseEngine.k2WaitNote(eval.remainingBlocks)
            },
        )
        "empty" -> K2CloseEngine.K2CloseResult("empty")
        "ready" -> K2CloseEngine.K2CloseResult(
            "ready",
            note = "Перенос на кошелёк разблокировки ещё не виден в цепи — проверьте позже",
        )
        "sweep_done" -> if (eval.matureOk) {
            // Both sweep outcomes report periodTotal rather than paidPiconero.
            K2CloseEngine.K2CloseResult("matured", amountPiconero = eval.periodTotal)
        } else {
            // For waiting, note holds the confirmation count as bare digits (3 becomes "3"), so
            // callers must read it as a number here, not as text.
            K2CloseEngine.K2CloseResult(
                "waiting",
                amountPiconero = eval.periodTotal,
                note = eval.sweepConfirms.toString(),
            )
        }
        "not_due" -> K2CloseEngine.K2CloseResult(
            "error",
            note = "Срок хранилища не истёк — вывод остатков недоступен",
        )
        else -> K2CloseEngine.K2CloseResult(
            "error",
            note = eval.message
                ?: "К2-замок: состояние вывода недоступно — повторите позже",
        )
    }
}

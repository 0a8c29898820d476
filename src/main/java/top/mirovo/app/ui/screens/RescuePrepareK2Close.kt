/*
 * Evaluates the K2 close of the loaded vault and turns each outcome into rescue screen state. A
 * missing record, missing keys or a failed address derivation throw IllegalStateException instead
 * of setting an error, so the caller has to catch them. Key material is parked in the three Ref
 * holders, with k1 as the seed and then sk and vk. Each holder is set before the next step that
 * can throw, so the caller can wipe whatever was produced. K2CloseEngine.evaluate returns a status
 * string, and each branch of the when block clears isProcessing.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.payout.K2CloseEngine

/**
 * Derives the vault keys and evaluates the K2 close through [K2CloseEngine],
 * then publishes the outcome to the rescue screen state.
 */
internal suspend fun prepareK2CloseBody(
    vm: RescueViewModel,
    seedHold: Ref.ObjectRef<ByteArray?>,
    skHold: Ref.ObjectRef<ByteArray?>,
    vkHold: Ref.ObjectRef<ByteArray?>,
) {
    val record = vm.loadedRecord ?: throw IllegalStateException("Database not open")
    val retriever = KeyRetriever(vm.getApplication<Application>())
    val keys = retriever.retrieveEncryptedKeys()
        ?: throw IllegalStateException("Session has no keys (K1+K2)")
    val (k1, k2) = keys
    // k1 is kept and not zeroed because evaluate needs it below. Only k2 is wiped once the vault
    // key is built.
    seedHold.element = k1
    val vaultKey = ByteArray(32)
    PvKeySchemeV2.vaultKey(k1, k2, vaultKey)
    k2.fill(0)
    val sk = ByteArray(32); NativeBridge.pvMoneroDeriveSpendKey(vaultKey, sk)
    val vk = ByteArray(32); NativeBridge.pvMoneroDeriveViewKey(vaultKey, vk)
    MemoryGuard.zeroize(vaultKey)
    skHold.element = sk
    vkHold.element = vk
    val addrBuf = ByteArray(100)
    // The same fixed 100-byte buffer is used as in the owner close. A non-positive length throws
    // after sk and vk are already held.
    val addrLen = NativeBridge.pvMoneroAddressFromKeys(sk, vk, addrBuf)
    if (addrLen <= 0) {
        throw IllegalStateException("Не удалось вывести адрес хранилища")
    }
    val vaultAddr = String(addrBuf, 0, addrLen, Charsets.UTF_8)

    val eval = K2CloseEngine.evaluate(vm.getApplication<Application>(), record, k1, sk, vk, vaultAddr)
    val s = vm.vmStrings()
    // Status strings are matched exactly, and any status not listed here falls to the else branch
    // and is shown as a plan.
    when (eval.status) {
        "already_paid" -> {
            vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = s.rescueK2AlreadyPaid)
        }

        "waiting_block" -> {
            // When noNet is set, only the no-link message is shown and the k2 height fields keep
            // their previous values.
            if (eval.noNet) {
                vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = s.netNoLink)
            } else {
                // The blocks-left text is added only while remainingBlocks is positive. For
                // example, an unlock at 3000100 with 40 blocks left gives the waiting text, a
                // space and the formatted count, then "(N+Δ = 3000100)".
                val waitTail = if (eval.remainingBlocks > 0) {
                    " " + s.rescueK2WaitBlocksLeft.format(eval.remainingBlocks)
                } else {
                    ""
                }
                vm._state.value = vm._state.value.copy(
                    isProcessing = false,
                    errorMessage = "${s.rescueK2WaitingBlock}$waitTail (N+Δ = ${eval.unlockHeight})",
                    k2ChainReached = false,
                    k2UnlockHeight = eval.unlockHeight,
                    k2TipHeight = eval.tipHeight,
                    k2RemainingBlocks = eval.remainingBlocks,
                )
            }
        }

        "empty" -> {
            // An empty vault still opens the confirmation, with a zero total and the zero-balance
            // note.
            vm._state.value = vm._state.value.copy(
                isProcessing = false,
                closePlanRows = listOf("${s.rescueK2UnlockRow}: ${eval.scheduledHeight} (+60)"),
                closePlanTotal = "0.0000 XMR",
                closePlanNote = s.closePlanZeroNote,
                showCloseConfirm = true,
            )
        }

        "error" -> {
            vm._state.value = vm._state.value.copy(
                isProcessing = false,
                errorMessage = vm.netAware(eval.message ?: "К2-замок: ошибка оценки"),
            )
        }

        "not_due" -> {
            vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = s.rescueK2NotDue)
        }

        else -> {
            // Negative totals are clamped to zero before they are summed. For example, a transit
            // total of -1 and a period total of 2_000_000_000_000 give 2_000_000_000_000 piconero,
            // shown as 2.00000000 XMR.
            val total = maxOf(eval.transitTotal, 0L) + maxOf(eval.periodTotal, 0L)
            val sweepTx = VaultMetaPrefs.getK2SweepTx(vm.getApplication<Application>(), record.commitment)
            // The period address is shortened to its first 12 and last 6 characters.
            val rows = mutableListOf(
                "${s.rescueK2UnlockRow}: ${eval.scheduledHeight} (+60)",
                s.rescueK2PeriodRow + ": " +
                    eval.periodAddress.take(12) + "…" + eval.periodAddress.takeLast(6),
            )
            // The sweep row appears once a sweep transaction id is stored or confirmations have
            // been counted. A missing id is shown as a dash, and the %t and %d placeholders are
            // filled by plain text replacement rather than format.
            if (sweepTx.isNotBlank() || eval.sweepConfirms > 0) {
                val txLabel = if (sweepTx.isBlank()) "—" else sweepTx.take(12) + "…"
                rows.add(
                    s.rescueK2SweepProgress
                        .replace("%t", txLabel)
                        .replace("%d", eval.sweepConfirms.toString()),
                )
            }
            vm._state.value = vm._state.value.copy(
                isProcessing = false,
                closePlanRows = rows,
                closePlanTotal = "%.8f XMR".format(total / 1e12),
                closePlanNote = null,
                showCloseConfirm = true,
            )
        }
    }
}

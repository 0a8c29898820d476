/*
 * Runs a blocking funds status check against one daemon, scanning from the model's deposit track
 * start height; fundsStatusPrimary calls it inside an IO context.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.MemoryGuard
import top.mirovo.security.monero.MoneroConfigPublisher

internal fun fundsStatusOnIo(
    vaultKey: ByteArray,
    viewKey: ByteArray,
    daemon: String,
    model: SetupViewModel,
): MoneroConfigPublisher.FundsStatus {
    // Работаем с копиями ключей; копии затираются в finally, оригиналы не трогаем.
    val vkCopy = vaultKey.copyOf()
    val vvCopy = viewKey.copyOf()
    return try {
        MoneroConfigPublisher.fundsStatus(daemon, vkCopy, vvCopy, model.depositTrackScanFrom, 0L)
    } finally {
        // The finally block zeroes the copies even when the check throws.
        MemoryGuard.zeroize(vkCopy)
        MemoryGuard.zeroize(vvCopy)
    }
}

/*
 * Read-only query that returns the vault balance as a pair (total, unlocked) in piconero, where
 * total is unlocked plus locked. Any exception is logged and turned into null.
 */
package top.mirovo.security.heir

import top.mirovo.security.PvLog

/**
 * Проверка баланса vault. Read-only. Возвращает (всего, разблокировано) или null при ошибке.
 */
internal class HeirPayoutServiceFetchBalance(
    private val spendKey: ByteArray,
    private val viewKey: ByteArray,
    private val scanFrom: Long,
    private val vaultAddress: String,
) {
    operator fun invoke(): Pair<Long, Long>? {
        return try {
            // The flag passed here is false, whereas the payment path passes true.
            val status = HeirPayoutService.fundsStatusCached(spendKey, viewKey, scanFrom, vaultAddress, false)
            (status.unlockedPiconero + status.lockedPiconero) to status.unlockedPiconero
        } catch (e: Exception) { PvLog.log("CLOSE", "fetchBalance: ${e.message ?: "?"}"); null }
    }
}

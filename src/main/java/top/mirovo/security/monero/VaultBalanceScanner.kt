/*
 * Computes the vault wallet's balance from the session keys that KeyRetriever holds. The two
 * stored keys are combined into a 32-byte seed. Native code derives the spend key, the view key
 * and the address from that seed, and HeirPayoutService scans the chain from the given height. Key
 * buffers are zeroized as soon as the next step has used them, and missing keys, a failed address
 * or a failed scan all yield null.
 */
package top.mirovo.security.monero

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.heir.HeirPayoutService

/** Баланс хранилища по сохранённым ключам сессии (K1/K2 → K0 → spend/view/адрес). */
object VaultBalanceScanner {

    /**
     * Amounts are in piconero, 10^12 per XMR as formatXmr divides. The total is built in scan as
     * unlocked plus locked.
     */
    data class VaultBalance(
        val totalPiconero: Long,
        val unlockedPiconero: Long,
        val lockedPiconero: Long,
        val height: Long,
        val address: String,
    )

    /** piconero → XMR с 4 знаками, без " XMR". */
    fun formatXmr(piconero: Long): String = String.format(Locale.US, "%.4f", piconero / 1_000_000_000_000.0)

    /** null — ключей нет или скан не удался. */
    suspend fun scan(context: Context, fromHeight: Long): VaultBalance? = withContext(Dispatchers.IO) {
        val (k1, k2) = KeyRetriever(context).retrieveEncryptedKeys() ?: return@withContext null
        val seed = ByteArray(32)
        PvKeySchemeV2.vaultKey(k1, k2, seed)
        MemoryGuard.zeroize(k1); MemoryGuard.zeroize(k2)
        val spend = ByteArray(32); val view = ByteArray(32)
        NativeBridge.pvMoneroDeriveSpendKey(seed, spend)
        NativeBridge.pvMoneroDeriveViewKey(seed, view)
        MemoryGuard.zeroize(seed)
        try {
            // The native call gets 100 bytes for the address text and returns the byte count it
            // wrote. Zero or less means no address.
            val buf = ByteArray(100)
            val n = NativeBridge.pvMoneroAddressFromKeys(spend, view, buf)
            if (n <= 0) return@withContext null
            val addr = String(buf, 0, n, Charsets.UTF_8)
            // A negative fromHeight is raised to 0 before the scan.
            val fs = HeirPayoutService.fundsStatusFresh(spend, view, addr, fromHeight.coerceAtLeast(0L))
            VaultBalance(fs.unlockedPiconero + fs.lockedPiconero, fs.unlockedPiconero, fs.lockedPiconero, fs.height, addr)
        } catch (e: Exception) {
            PvLog.log("BALANCE", "scan: ${e.message ?: "?"}")
            null
        } finally {
            // Runs on every exit from the try, including the early null return and the caught
            // exception.
            MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view)
        }
    }
}

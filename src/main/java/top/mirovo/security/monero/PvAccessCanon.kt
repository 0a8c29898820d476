package top.mirovo.security.monero

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import top.mirovo.security.PvKeySchemeV2

/**
 * Канонический доступ к конверту по одному сиду (K3): производный K2 и поиск конфигурации.
 */
object PvAccessCanon {

    /** (k2Eff — 16 байт, хранится как K2; m2 = canonicalK2(k2Eff) — открывает конверт). */
    fun deriveCanonK2(seed32: ByteArray): Pair<ByteArray, ByteArray> {
        val full = PvKeySchemeV2.hkdfSha256(seed32, "MIROVO_PV_K2", "pv-k2-canon-v2")
        val k2Eff = full.copyOf(16)
        full.fill(0)
        return k2Eff to MoneroConfigPublisher.canonicalK2(k2Eff)
    }

    /** Прямой скан от [height] до вершины; NoSuchElementException / FoundNotDecrypted. */
    suspend fun scanConfigFromHeight(
        seed32: ByteArray,
        m2Sp: ByteArray,
        height: Long,
        rpc: MoneroRpcClient = MoneroRpcClient(),
        onProgress: suspend (MoneroConfigScanner.Progress) -> Unit = {},
    ): MoneroConfigScanner.Found {
        val ctx = coroutineContext
        val top = rpc.getTopBlockHeight()
        val from = height.coerceAtLeast(1L)
        if (from > top) throw NoSuchElementException("Высота $from выше вершины цепи ($top)")
        return MoneroConfigScanner(rpc).forwardScan(from, top, null, m2Sp, seed32, onProgress, { !ctx.isActive }, 0L, {})
    }
}

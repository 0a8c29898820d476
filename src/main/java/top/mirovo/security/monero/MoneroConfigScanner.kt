/*
 * Searches blocks for a published configuration envelope that opens with a seed and canonical K2
 * and returns its JSON. processRange walks a height range in 100-block chunks. For each block with
 * transactions besides coinbase it fetches them, and openEnvelope tries each transaction's
 * envelope. scanReverse runs processRange over growing rungs downward from the tip, saves
 * checkpoints and resumes from one. envHits is instance state reset by scanReverse; it counts
 * envelopes that failed to open and decides between FoundNotDecrypted and NoSuchElementException.
 */
package top.mirovo.security.monero

import java.util.NoSuchElementException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.heir.envelopeFromTxHex

/**
 * Поиск PVCF-публикации (конверта конфигурации) в цепи: блок за блоком, с чекпоинтами,
 * конверт из tx_extra открывается парой (seed32, канонический K2).
 * Ничего не найдено — [NoSuchElementException]; конверты были, но не открылись — [FoundNotDecrypted].
 */
class MoneroConfigScanner(internal val rpc: MoneroRpcClient) {

    /**
     * cursor is the last chunk boundary finished and scanned is the cumulative block count used to
     * resume.
     */
    data class ScanCheckpoint(val tip0: Long, val cursor: Long, val scanned: Int)
    data class Progress(val blocksScanned: Int, val blocksTotal: Int, val blocks: Int, val txCount: Int)
    data class Found(val txid: String, val height: Long, val cfgJson: String)
    class FoundNotDecrypted(val hits: Int) :
        Exception("Найдено PVCF-конвертов: $hits, ни один не расшифрован этими ключами")

    /** Конверты, найденные в текущем скане, которые не расшифровались. */
    internal var envHits: Int = 0

    /** Конец диапазона не выше реальной вершины цепи. */
    internal suspend fun sanitizeTop(end: Long): Long = minOf(end, rpc.getTopBlockHeight())

    /**
     * Скан блоков from..to (reverse — сверху вниз) кусками по [CHUNK]; после каждого куска — onCp(курсор, пройдено).
     * Возвращает (найденное или null, число проверенных TX).
     */
    internal suspend fun processRange(
        from: Long, to: Long, reverse: Boolean, done: Int, total: Int,
        seed32: ByteArray, k2c: ByteArray,
        mkProgress: (Int, Int, Int, Int) -> Progress,
        onProgress: suspend (Progress) -> Unit,
        isCancelled: () -> Boolean,
        blockDelayMs: Long,
        onCp: suspend (cursor: Long, scanned: Int) -> Unit,
    ): Pair<Found?, Int> {
        // n counts blocks finished in this call and txc counts transactions examined.
        var n = 0; var txc = 0
        var next = if (reverse) to else from
        while (if (reverse) next >= from else next <= to) {
            // Reverse with from 1 and to 250 gives chunks 151..250, 51..150 and 1..50.
            val cs = if (reverse) maxOf(from, next - CHUNK + 1) else next
            val ce = if (reverse) next else minOf(to, next + CHUNK - 1)
            // A missing header or missing num_txes does not give 0, so that block's transactions
            // are still fetched.
            val hdr = fetchBlockHeaders(cs, ce).associateBy { it.optLong("height", -1L) }
            for (h in if (reverse) (ce downTo cs) else (cs..ce)) {
                // Checked before every block, so cancellation stops within one block.
                if (isCancelled()) throw CancellationException("скан прерван")
                // num_txes = 0: в блоке только coinbase, конверта нет.
                if (hdr[h]?.optInt("num_txes", -1) != 0) {
                    val hashes = fetchBlockTxHashes(h)
                    if (hashes.isNotEmpty()) {
                        for (tx in fetchBlockTransactions(hashes)) {
                            txc++
                            val cfg = openEnvelope(tx.optString("as_hex", ""), seed32, k2c) ?: continue
                            PvLog.log("MSCAN", "PVCF найден: h=$h, tx=${tx.optString("tx_hash").take(12)}…")
                            // Returns at once; the block with the hit gets no progress report or
                            // checkpoint.
                            return Found(tx.optString("tx_hash", ""), h, cfg) to txc
                        }
                    }
                }
                n++
                onProgress(mkProgress(done + n, done + total, n, txc))
                if (blockDelayMs > 0) delay(blockDelayMs)
            }
            // In reverse the checkpoint is cs, the lowest height finished; forward it is ce.
            onCp(if (reverse) cs else ce, done + n)
            next = if (reverse) cs - 1 else ce + 1
        }
        return null to txc
    }

    /** TX hex → tx_extra → конверт → cfgJson; null, если конверта нет или он не открылся (тогда envHits++). */
    private fun openEnvelope(hex: String, seed32: ByteArray, k2c: ByteArray): String? {
        // Blank or odd-length hex returns null without counting as an envelope hit.
        if (hex.isBlank() || hex.length % 2 != 0) return null
        val env = try { envelopeFromTxHex(hex) } catch (_: NumberFormatException) { return null } ?: return null
        // The decryption output goes into a fixed 8192-byte buffer; a count of zero or less, or an
        // exception, counts as a hit that did not open.
        val out = ByteArray(8192)
        val n = try { NativeBridge.pvMcfgEnvelopeDecryptRaw(env, seed32, k2c, out) } catch (_: Exception) { -1 }
        if (n <= 0) { envHits++; return null }
        // The buffer is zeroed after the String is built, so plaintext does not remain in it.
        return String(out, 0, n, Charsets.UTF_8).also { out.fill(0) }
    }

    /** Прямой скан startHeight..endHeight; прогресс — в процентах. */
    suspend fun scan(
        startHeight: Long, endHeight: Long, seed32: ByteArray, k2: ByteArray,
        onProgress: (Int) -> Unit,
        resume: ScanCheckpoint? = null,
        onCp: suspend (ScanCheckpoint) -> Unit = {},
    ): Found {
        // The context is captured so the cancellation lambda checks this coroutine's job.
        val ctx = coroutineContext
        return forwardScan(startHeight, endHeight, resume, k2, seed32,
            { p -> onProgress(percent(p)) }, { !ctx.isActive }, 0L, onCp)
    }

    /**
     * Обратная «лестница» от вершины [top] вниз до [floorHeight]: ступени растут вдвое,
     * свежие публикации находятся быстро. [resume] продолжает ниже курсора чекпоинта.
     */
    suspend fun scanReverse(
        top: Long, seed32: ByteArray, k2: ByteArray, floorHeight: Long,
        onProgress: (Int) -> Unit,
        resume: ScanCheckpoint? = null,
        onCp: suspend (ScanCheckpoint) -> Unit = {},
    ): Found {
        // Heights below 1 are raised to 1.
        val floor = floorHeight.coerceAtLeast(1L)
        val realTip = sanitizeTop(top)
        if (realTip < floor) throw NoSuchElementException("Нижняя граница $floor выше вершины цепи ($realTip)")
        var hi = realTip; var done = 0
        // A checkpoint outside floor..realTip is ignored and the scan restarts from the tip.
        if (resume != null && resume.cursor in floor..realTip) {
            if (resume.cursor <= floor) throw NoSuchElementException(
                "Чекпоинт: диапазон $floor..$realTip уже пройден — публикация не найдена (проверьте K1/K2)")
            hi = resume.cursor - 1; done = resume.scanned
            PvLog.log("MSCAN", "b179 resume: reverse продолжение с $hi (пройдено ${resume.scanned})")
        }
        val ctx = coroutineContext
        // The canonical K2 is used for every block and zeroed in the finally block.
        val k2c = MoneroConfigPublisher.canonicalK2(k2)
        // Reset here so failed envelopes from an earlier scan do not count.
        envHits = 0
        PvLog.log("MSCAN", "reverse start: $hi..$floor")
        try {
            var rung = REVERSE_RUNG; var txc = 0
            while (hi >= floor) {
                // With realTip 5000 and floor 1, the rungs are 4001..5000, 2001..4000, and
                // 1..2000, which is capped at floor instead of spanning 4000.
                val lo = maxOf(floor, hi - rung + 1)
                // The total is recomputed from the current hi, so done + total stays 5000 in that
                // example.
                val (found, t) = processRange(lo, hi, true, done, (hi - floor + 1).toInt(), seed32, k2c,
                    { a, b, c, d -> Progress(a, b, c, d) }, { p -> onProgress(percent(p)) },
                    { !ctx.isActive }, 0L,
                    { cursor, scanned -> reverseCheckpoint(onCp, realTip, cursor, scanned) })
                txc += t
                if (found != null) return found
                done += (hi - lo + 1).toInt(); hi = lo - 1; rung *= 2
            }
            // When any envelope was found but none opened, this reports it instead of not-found.
            if (envHits > 0) throw FoundNotDecrypted(envHits)
            throw NoSuchElementException("PVCF-публикация не найдена в диапазоне $floor..$realTip (TX проверено: $txc)")
        } finally { k2c.fill(0) }
    }

    /**
     * 250 of 1000 blocks gives 25; a total of zero gives 0.
     */
    private fun percent(p: Progress): Int =
        if (p.blocksTotal <= 0) 0 else (p.blocksScanned * 100L / p.blocksTotal).toInt().coerceIn(0, 100)

    private companion object {
        // Blocks per header request and per checkpoint.
        const val CHUNK = 100L
        // The first rung size; each later rung is twice as large.
        const val REVERSE_RUNG = 1000L
    }
}

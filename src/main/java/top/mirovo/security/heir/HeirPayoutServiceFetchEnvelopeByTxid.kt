/*
 * Looks up one transaction by hash on the daemon and decodes its hex into bytes. It pulls the
 * extra field out through the native bridge, then pulls the envelope out of that extra. It returns
 * the envelope bytes, or null at any failed step.
 */
package top.mirovo.security.heir

import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroRpcClient

internal class HeirPayoutServiceFetchEnvelopeByTxid(
    private val txHash: String,
) {
    suspend operator fun invoke(): ByteArray? {
        return try {
            // A blank hash returns before any network call; otherwise the hash is trimmed before
            // the lookup.
            if (txHash.isBlank()) return null
            val rpc = MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl("https://vault.example/monero-stagenet"), emptyList())
            val txs = rpc.getTransactionsRaw(listOf(txHash.trim()))
            val hex = txs.firstOrNull()?.optString("as_hex", "") ?: ""
            if (hex.isBlank()) return null
            envelopeFromTxHex(hex)
        } catch (e: Exception) { PvLog.log("PVV", "fetchEnvelopeByTxid: ${e.message ?: "?"}"); null }
    }
}

/** A transaction's hex -> its extra -> the config envelope; null when a step yields nothing. */
internal fun envelopeFromTxHex(hex: String): ByteArray? {
    // Two hex characters make each byte; a non-hex character throws NumberFormatException, which
    // the caller turns into null.
    val raw = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    val extraBuf = ByteArray(8192)
    // The native call returns the written length, and only those first el bytes are passed
    // on.
    val el = NativeBridge.pvMcfgExtraFromTx(raw, extraBuf)
    if (el <= 0) return null
    val envBuf = ByteArray(8192)
    val envLen = NativeBridge.pvMcfgExtractEnvelope(extraBuf.copyOf(el), envBuf)
    // Results of 6 bytes or fewer are treated as no envelope.
    if (envLen <= 6) return null
    return envBuf.copyOf(envLen)
}

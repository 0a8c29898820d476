package top.mirovo.security.monero

import top.mirovo.security.PvLog

/**
 * Fetches the transaction hashes of the block at the given height.
 * Failures are logged and rethrown.
 */
internal suspend fun MoneroConfigScanner.fetchBlockTxHashes(h: Long): List<String> {
    return try {
        rpc.getBlockTxHashes(h)
    } catch (e: Exception) {
        // Logs the failing height, then rethrows so the caller still handles the failure.
        PvLog.log("MSCAN-ERR", "get_block($h) failed: ${e.message}")
        throw e
    }
}

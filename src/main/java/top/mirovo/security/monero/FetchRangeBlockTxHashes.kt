/*
 * Asks rpc for one block's transaction hashes; unlike fetchBlockTxHashes, failures propagate
 * without logging.
 */
package top.mirovo.security.monero

internal suspend fun MoneroConfigScanner.fetchRangeBlockTxHashes(h: Long): List<String> {
    return rpc.getBlockTxHashes(h)
}

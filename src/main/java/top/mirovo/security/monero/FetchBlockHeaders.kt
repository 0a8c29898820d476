package top.mirovo.security.monero

import org.json.JSONObject

/**
 * Fetches the block headers for the height range from [cs] to [ce].
 */
internal suspend fun MoneroConfigScanner.fetchBlockHeaders(cs: Long, ce: Long): List<JSONObject> =
    rpc.getBlockHeadersRange(cs, ce)

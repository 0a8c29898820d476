package top.mirovo.security.monero

import org.json.JSONObject

/**
 * Fetches the raw transactions for the given transaction hashes.
 */
internal suspend fun MoneroConfigScanner.fetchBlockTransactions(txHashes: List<String>): List<JSONObject> =
        rpc.getTransactionsRaw(txHashes)

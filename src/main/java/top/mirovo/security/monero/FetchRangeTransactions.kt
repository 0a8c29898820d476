/*
 * Hands one batch of transaction hashes to rpc and returns its raw transaction objects.
 */
package top.mirovo.security.monero

import org.json.JSONObject

internal suspend fun MoneroConfigScanner.fetchRangeTransactions(batch: List<String>): List<JSONObject> =
        rpc.getTransactionsRaw(batch)

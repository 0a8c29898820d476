/*
 * Fetches raw JSON for one transaction id, or null if the list is empty.
 */
package top.mirovo.app.ui.viewmodel

import org.json.JSONObject
import top.mirovo.security.monero.MoneroRpcClient

private suspend fun fetchTransactionRaw(rpc: MoneroRpcClient, txid: String): JSONObject? =
    rpc.getTransactionsRaw(listOf(txid)).firstOrNull()

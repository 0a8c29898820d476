/*
 * Queries the daemon JSON-RPC endpoint for the top block height, with 12-second timeouts.
 */
package top.mirovo.security.monero

suspend fun fetchTopBlockHeight(): Long {
    val url = MoneroConfigPublisher.daemonJsonRpcUrl("https://node.example/monero-stagenet")
    return MoneroRpcClient(url, emptyList(), connectTimeoutMs = 12000, readTimeoutMs = 12000).getTopBlockHeight()
}

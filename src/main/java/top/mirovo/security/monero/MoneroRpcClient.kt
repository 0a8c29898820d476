/*
 * Sends Monero daemon requests over HTTP POST, trying the primary URL first and then each fallback
 * URL in list order until one answers. JSON-RPC calls go through rpcCall, which wraps a method
 * name and params in a version 2.0 envelope and returns the whole reply; the height and header
 * helpers then read fields from its result object. Transaction lookups go through restFetch
 * instead, which posts to a gettransactions URL derived from each node URL. Both paths build the
 * request body once, reuse it for every node, and rethrow the most recently recorded error when no
 * node succeeds.
 */
package top.mirovo.security.monero

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP JSON-RPC client for Monero daemon with automatic fallback.
 */
class MoneroRpcClient(
    private val rpcUrl: String = DEFAULT_RPC_URL,
    private val fallbacks: List<String> = FALLBACK_NODES,
    private val connectTimeoutMs: Int = 15000,
    private val readTimeoutMs: Int = 120_000  // 2 min
) {
    companion object {
        const val DEFAULT_RPC_URL = "https://node.example/monero-stagenet/json_rpc"
        /**
         * Empty by default, so unless the constructor is given its own list, only rpcUrl is tried.
         */
        val FALLBACK_NODES = listOf<String>(
        )
    }

    /**
     * Any exception on a node moves on to the next node: a connection failure, a timeout, a reply
     * that is not JSON, or a reply carrying an error member. A non-200 status disconnects and
     * moves on without recording an error, so if every node answers that way the generic message
     * is thrown.
     */
    private suspend fun rpcCall(method: String, params: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.IO) {
            val reqBody = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", "pv")
                put("method", method)
                put("params", params)
            }.toString().toByteArray(Charsets.UTF_8)

            var lastError: Exception? = null
            // The primary always comes first; a URL that also appears in fallbacks is tried twice.
            val allNodes = listOf(rpcUrl) + fallbacks
            for (node in allNodes) {
                try {
                    // Each attempt opens a new connection and both timeouts apply per node, so
                    // with the defaults one unresponsive node can delay a call by up to 15 seconds
                    // of connecting plus two minutes of reading.
                    val url = URL(top.mirovo.security.PvEndpoint.resolve(node))
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.connectTimeout = connectTimeoutMs
                    conn.readTimeout = readTimeoutMs
                    conn.doOutput = true
                    conn.outputStream.use { it.write(reqBody) }
                    val code = conn.responseCode
                    if (code == 200) {
                        val text = conn.inputStream.bufferedReader().use { it.readText() }
                        conn.disconnect()
                        val json = JSONObject(text)
                        // The RPC error is thrown inside the try, so the catch records it and the
                        // next node receives the same request.
                        if (json.has("error")) {
                            throw Exception("RPC error: ${json.getJSONObject("error")}")
                        }
                        return@withContext json
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    lastError = e
                    continue
                }
            }
            throw lastError ?: Exception("All Monero RPC nodes failed")
        }

    /** Get the current block count (tip height + 1). */
    suspend fun getBlockCount(): Long = withContext(Dispatchers.IO) {
        val response = rpcCall("get_block_count")
        // Returns count as reported; getTopBlockHeight subtracts one, so a count of 1000 gives a
        // tip height of 999.
        response.getJSONObject("result").getLong("count")
    }

    /**
     * Get the tip height (block count - 1).
     */
    suspend fun getTopBlockHeight(): Long = withContext(Dispatchers.IO) { getBlockCount() - 1 }

    /**
     * Get the block header at [height].
     */
    suspend fun getBlockHeader(height: Long): JSONObject = withContext(Dispatchers.IO) {
        val params = JSONObject().apply { put("height", height) }
        val response = rpcCall("get_block", params)
        // A missing result or block_header makes getJSONObject throw, which is not retried on
        // other nodes because rpcCall has already returned.
        response.getJSONObject("result").getJSONObject("block_header")
    }

    /**
     * Get block headers for the given height range.
     */
    suspend fun getBlockHeadersRange(startHeight: Long, endHeight: Long): List<JSONObject> =
        withContext(Dispatchers.IO) {
            val params = JSONObject().apply {
                put("start_height", startHeight)
                put("end_height", endHeight)
            }
            val response = rpcCall("get_block_headers_range", params)
            val arr = response.getJSONObject("result").getJSONArray("headers")
            (0 until arr.length()).map { arr.getJSONObject(it) }
        }

    /**
     * Get transactions by hashes with decoded JSON data.
     *
     * Uses the daemon REST endpoint /gettransactions with decode_as_json,
     * failing over across configured nodes.
     */
    suspend fun getTransactions(txHashes: List<String>): List<JSONObject> =
        withContext(Dispatchers.IO) { restFetch(txHashes, decodeAsJson = true) }

    /**
     * Issues the same get_block request as getBlockHeader but keeps only the hash list.
     */
    suspend fun getBlockTxHashes(height: Long): List<String> = withContext(Dispatchers.IO) {
        val params = JSONObject().apply { put("height", height) }
        val response = rpcCall("get_block", params)
        // A result without a tx_hashes array yields an empty list rather than an error.
        val arr = response.getJSONObject("result").optJSONArray("tx_hashes")
            ?: return@withContext emptyList()
        (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Get transactions by hashes without JSON decoding (decode_as_json = false).
     */
    suspend fun getTransactionsRaw(txHashes: List<String>): List<JSONObject> =
        withContext(Dispatchers.IO) { restFetch(txHashes, decodeAsJson = false) }

    /**
     * Fetch transactions via the daemon REST endpoint (POST /gettransactions).
     *
     * Iterates [rpcUrl] then each element of [fallbacks], returning the first
     * successful result. The URL is derived from each node URL by swapping the
     * "/json_rpc" suffix for "/gettransactions".
     */
    private suspend fun restFetch(txHashes: List<String>, decodeAsJson: Boolean): List<JSONObject> {
        // This body is the only difference between getTransactions and getTransactionsRaw: the
        // decodeAsJson flag.
        val body = JSONObject().apply {
            put("txs_hashes", JSONArray(txHashes))
            put("decode_as_json", decodeAsJson)
        }.toString().toByteArray(Charsets.UTF_8)

        // restTransactionsUrl turns base/json_rpc into base/gettransactions; any other URL has its
        // trailing slashes trimmed before the suffix is appended.
        val urls = listOf(restTransactionsUrl(rpcUrl)) +
                fallbacks.map { restTransactionsUrl(it) }

        var lastError: Exception? = null
        for (url in urls) {
            try {
                val conn = URL(top.mirovo.security.PvEndpoint.resolve(url)).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
                // Unlike rpcCall, a non-200 status here is recorded with its code, so it can
                // become the thrown error.
                if (conn.responseCode != 200) {
                    lastError = Exception("HTTP ${conn.responseCode} from $url")
                    conn.disconnect()
                    continue
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val json = JSONObject(text)
                // A 200 reply without a txs array returns an empty list at once and does not try
                // the remaining nodes.
                val arr = json.optJSONArray("txs") ?: return emptyList()
                return (0 until arr.length()).map { arr.getJSONObject(it) }
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Only the last node's error is thrown; failures from earlier nodes are not reported.
        throw lastError ?: Exception("All Monero RPC nodes failed (/gettransactions)")
    }

    /** Converts a "‥/json_rpc" URL to the corresponding "‥/gettransactions" URL. */
    private fun restTransactionsUrl(url: String): String =
        if (url.endsWith("/json_rpc")) url.removeSuffix("/json_rpc") + "/gettransactions"
        else url.trimEnd('/') + "/gettransactions"
}

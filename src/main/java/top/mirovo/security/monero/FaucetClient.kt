/*
 * Asks a test-network faucet to fund an address and lists the faucet's past payouts to it, using
 * blocking HTTP. Both public functions build a JSON body and go through call, which POSTs it after
 * PvEndpoint.resolve and returns the parsed reply only when the status is 200 and "ok" is true.
 */
package top.mirovo.security.monero

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import top.mirovo.security.PvEndpoint

/** Кран stagenet: пополнение адреса хранилища и история выплат крана на адрес. Вызывать на IO. */
object FaucetClient {

    private const val BASE = "https://faucet.example/stagenet/faucet"

    /**
     * amountPiconero and ts default to 0 when the reply omits them.
     */
    data class Rec(val txid: String, val amountPiconero: Long, val ts: Long)

    /** Запрос пополнения; txid или исключение. */
    fun requestFunding(address: String, piconero: Long): String {
        val o = call("$BASE/request", JSONObject().put("address", address).put("amount", piconero).toString())
        /**
         * A missing or blank txid counts as a failure even after an ok reply.
         */
        return o.optString("txid").ifBlank { throw Exception("faucet: нет txid в ответе") }
    }

    /** Выплаты крана на адрес (ts — секунды). */
    fun fetchHistory(address: String): List<Rec> {
        // A reply without an "items" array gives an empty list rather than an error.
        val arr = call("$BASE/history", JSONObject().put("address", address).toString()).optJSONArray("items") ?: return emptyList()
        // Non-object items are skipped and records with a blank txid are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            Rec(it.optString("txid"), it.optLong("amount"), it.optLong("ts"))
        }.filter { it.txid.isNotBlank() }
    }

    private fun call(url: String, body: String): JSONObject {
        val conn = URL(PvEndpoint.resolve(url)).openConnection() as HttpURLConnection
        try {
            // 15 s to connect and 30 s to read; a timeout throws out of call.
            conn.connectTimeout = 15_000; conn.readTimeout = 30_000
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error responses are read from errorStream so their message can go into the
            // exception.
            val text = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            // A body that is not JSON becomes an empty object, which fails the "ok" test below.
            val o = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (code != 200 || !o.optBoolean("ok", false))
                // When there is no "error" field, the first 120 characters of the raw body are
                // used.
                throw Exception("faucet HTTP $code: ${o.optString("error", text.take(120))}")
            return o
        } finally { conn.disconnect() }
    }
}

package top.mirovo.security

import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.mirovo.security.monero.MoneroRpcClient
import top.mirovo.stubs.StagenetStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeBridgeLedgerTest {
    companion object {
        private var server: StagenetStandIn? = null
        private const val DAEMON = "https://vault-service.example/monero-stagenet"
        private const val MNEMONIC = "legal winner thank year wave sausage worth useful legal winner thank yellow"

        @BeforeClass @JvmStatic fun up() {
            server = StagenetStandIn.start(0, 400)
            System.setProperty("pv.endpoint", "http://127.0.0.1:${server!!.port()}")
        }
        @AfterClass @JvmStatic fun down() { server?.stop(); System.clearProperty("pv.endpoint") }
    }

    private class Wallet(val spend: ByteArray, val view: ByteArray, val address: String)

    private fun wallet(seed32: ByteArray): Wallet {
        val s = ByteArray(32); val v = ByteArray(32); val a = ByteArray(100)
        NativeBridge.pvMoneroDeriveSpendKey(seed32, s); NativeBridge.pvMoneroDeriveViewKey(seed32, v)
        return Wallet(s, v, String(a, 0, NativeBridge.pvMoneroAddressFromKeys(s, v, a)))
    }
    private fun seed32(mnemonic: String): ByteArray {
        val seed = ByteArray(64)
        assertEquals(0, NativeBridge.pvBip39ToSeed(mnemonic.toByteArray(), seed))
        return MessageDigest.getInstance("SHA-256").digest(seed)
    }
    private fun call(fn: (ByteArray) -> Int): JSONObject = ByteArray(65536).let { JSONObject(String(it, 0, fn(it))) }
    private fun funds(w: Wallet) = call { NativeBridge.pvMcfgFundsStatus(DAEMON.toByteArray(), w.spend, w.view, 0, 0, it) }
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout: $what" }; Thread.sleep(100) }
    }
    private fun relay(hex: String) = call { NativeBridge.pvMcfgPublishRelay(DAEMON.toByteArray(), hex.toByteArray(), 0, it) }
    private fun dests(vararg d: Pair<String, Long>) = JSONArray(d.map { JSONObject().put("address", it.first).put("amount", it.second) }).toString()

    @Test fun keysAndAddressFromSeedAreStableAndBadChecksumIsRefused() {
        val a = wallet(seed32(MNEMONIC)); val b = wallet(seed32(MNEMONIC))
        assertTrue(a.spend.contentEquals(b.spend) && a.view.contentEquals(b.view))
        assertEquals(a.address, b.address)
        assertTrue(a.address.length == 95 && a.address.startsWith("5"))
        assertEquals(3, NativeBridge.pvBip39ToSeed(MNEMONIC.replace("yellow", "zoo").toByteArray(), ByteArray(64)))
    }

    @Test fun fundPublishEnvelopeAndSpendOnTheLedger() {
        val seed = seed32(MNEMONIC); val w = wallet(seed); val k2 = ByteArray(32) { 7 }
        val heir = wallet(ByteArray(32) { 9 })
        // Faucet funding: locked first, unlocked after the maturity blocks.
        val body = JSONObject().put("address", w.address).put("amount", 5_000_000_000_000L).toString()
        val c = URL(PvEndpoint.resolve("https://faucet.example/faucet/request")).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) }
        assertEquals(200, c.responseCode)
        waitFor("locked") { funds(w).let { it.optLong("locked_piconero") == 5_000_000_000_000L && it.optLong("unlocked_piconero") == 0L } }
        waitFor("unlocked") { funds(w).optLong("unlocked_piconero") == 5_000_000_000_000L }

        // Envelope published in the tx extra and read back by txid.
        val cfg = """{"schema_version":2,"heirs":[{"id":1,"addr_hash":"${MessageDigest.getInstance("SHA-256").digest(heir.address.toByteArray()).joinToString("") { "%02x".format(it) }}"}]}"""
        val env = ByteArray(4096).let { it.copyOf(NativeBridge.pvMcfgEnvelopeBuildVcb(seed, k2, null, cfg.toByteArray(), null, 0, it)) }
        val built = call { NativeBridge.pvMcfgPublishBuildKeys(DAEMON.toByteArray(), w.spend, w.view, env, 0, 0, 0, 2, 0, 0, ByteArray(0), it) }
        assertTrue(built.toString(), built.getBoolean("ok"))
        val relayed = ByteArray(4096).let { String(it, 0, NativeBridge.pvMcfgPublishRelay(DAEMON.toByteArray(), built.getString("tx_hex").toByteArray(), 0, it)) }
        val txid = Regex("\"txid\":\"([a-f0-9]+)\"").find(relayed)!!.groupValues[1]
        assertEquals(built.getString("txid"), txid)
        val rpc = MoneroRpcClient("https://vault.example/monero-stagenet/json_rpc", emptyList())
        val raw = runBlocking { rpc.getTransactionsRaw(listOf(txid)) }.first().getString("as_hex").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val extra = ByteArray(8192).let { it.copyOf(NativeBridge.pvMcfgExtraFromTx(raw, it)) }
        val found = ByteArray(8192).let { it.copyOf(NativeBridge.pvMcfgExtractEnvelope(extra, it)) }
        assertTrue(found.contentEquals(env))
        val plain = ByteArray(8192)
        assertEquals(cfg, String(plain, 0, NativeBridge.pvMcfgEnvelopeDecryptRaw(found, seed, k2, plain)))
        assertEquals(-3, NativeBridge.pvMcfgEnvelopeDecryptRaw(found, seed, ByteArray(32) { 8 }, plain))

        // Spend: the V2 recipient check refuses an address the config does not name; two spends
        // of the same outputs are built, the ledger takes the first and refuses the second.
        waitFor("change unlocked") { funds(w).let { it.optLong("unlocked_piconero") > 0 && it.optLong("locked_piconero") == 0L } }
        val blocks = funds(w).getJSONArray("incoming").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("block") } }.toString().replace(" ", "")
        fun close(to: String, v2: Boolean) = call {
            if (v2) NativeBridge.pvMoneroCloseExecuteV2(DAEMON.toByteArray(), w.spend, w.view, w.address.toByteArray(), blocks.toByteArray(),
                dests(to to 1_000_000_000_000L).toByteArray(), found, seed, k2, 0, it)
            else NativeBridge.pvMoneroCloseExecute(DAEMON.toByteArray(), w.spend, w.view, w.address.toByteArray(), blocks.toByteArray(),
                dests(to to 1_000_000_000_000L).toByteArray(), it)
        }
        val refused = close(wallet(ByteArray(32) { 3 }).address, true)
        assertFalse(refused.getBoolean("ok")); assertEquals("verify", refused.getString("kind"))
        val first = close(heir.address, true); val second = close(heir.address, false)
        assertTrue(first.toString(), first.getBoolean("ok") && second.getBoolean("ok"))
        assertTrue(relay(first.getString("tx_hex")).getBoolean("ok"))
        val again = relay(second.getString("tx_hex"))
        assertFalse(again.getBoolean("ok")); assertTrue(again.getString("error"), again.getString("error").contains("double spend"))
        waitFor("heir paid") { funds(heir).let { it.optLong("locked_piconero") + it.optLong("unlocked_piconero") } == 1_000_000_000_000L }
    }
}

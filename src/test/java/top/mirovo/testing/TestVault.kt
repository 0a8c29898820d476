package top.mirovo.testing

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import top.mirovo.app.ui.viewmodel.UnlockViewModel
import top.mirovo.security.KeyRetriever
import top.mirovo.security.NativeBridge
import top.mirovo.security.VaultConfig
import top.mirovo.security.heir.HeirCrypto
import top.mirovo.security.monero.FaucetClient
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroRpcClient
import top.mirovo.security.monero.PvAccessCanon
import top.mirovo.stubs.AndroidKeyStoreStandIn
import top.mirovo.stubs.StagenetStandIn

/**
 * Shared test fixture: one stand-in server per JVM (short blocks, pv.endpoint set) and a vault
 * published on it the way setup does (BIP39 K1, canonical K2, K3 = canonicalSeed32(K1 seed)).
 */
object TestVault {
    /** Block interval of the server; a test that must catch a short-lived state sets it before first use. */
    var blockMs = 100L
    const val DAEMON = MoneroConfigPublisher.DEFAULT_DAEMON
    private var server: StagenetStandIn? = null

    /** Base URL of the stand-in server (started on first use; pv.endpoint points at it). */
    @Synchronized fun network(): String {
        val s = server ?: StagenetStandIn.start(0, blockMs).also { server = it }
        return "http://127.0.0.1:${s.port()}".also { System.setProperty("pv.endpoint", it) }
    }

    /** The compose rule's host activity is not in the manifest: registered with Robolectric's package manager before the rule starts it. */
    fun hostActivityRule(): TestRule = object : ExternalResource() {
        override fun before() { registerHostActivity(ApplicationProvider.getApplicationContext()) }
    }

    fun registerHostActivity(app: Context) {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    /** AndroidViewModelFactory keeps the first Application in a static, while Robolectric makes one per test: drop it so view models get this test's. */
    fun freshViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** The device online (ConnectivityProbe), so the chain checks reach their tamper check rather than "no network". */
    fun online(ctx: Context) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    fun height(): Long = runBlocking { MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl(DAEMON), emptyList()).getTopBlockHeight() }

    /** Waits until [n] more blocks are mined. */
    fun waitBlocks(n: Int) { val h = height() + n; waitFor("block $h") { height() >= h } }

    fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout: $what" }; Thread.sleep(50) }
    }

    /** A fresh 12-word BIP39 mnemonic. */
    fun mnemonic(): String {
        val words = NativeBridge::class.java.classLoader!!.getResourceAsStream("en-mnemonic-word-list.txt")!!
            .bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
        val ent = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val bits = (ent + MessageDigest.getInstance("SHA-256").digest(ent)[0])
            .joinToString("") { Integer.toBinaryString(0x100 or (it.toInt() and 0xff)).substring(1) }.take(132)
        return bits.chunked(11).joinToString(" ") { words[it.toInt(2)] }
    }

    fun hex(b: ByteArray) = HeirCrypto.toHex(b)

    data class Keys(val mnemonic: String, val seed: ByteArray, val k2: ByteArray, val k3Hex: String, val spend: ByteArray, val view: ByteArray, val address: String)

    /** K1 seed (64 bytes), the owner's K2, K3 and the vault keys/address, as setup derives them. */
    fun keys(mnemonic: String = mnemonic()): Keys {
        val seed = ByteArray(64).also { check(NativeBridge.pvBip39ToSeed(mnemonic.toByteArray(), it) == 0) }
        val k3 = MoneroConfigPublisher.canonicalSeed32(seed)
        val k2 = PvAccessCanon.deriveCanonK2(k3).first
        val s = ByteArray(32).also { NativeBridge.pvMoneroDeriveSpendKey(k3, it) }
        val v = ByteArray(32).also { NativeBridge.pvMoneroDeriveViewKey(k3, it) }
        val a = ByteArray(100).let { String(it, 0, NativeBridge.pvMoneroAddressFromKeys(s, v, it)) }
        return Keys(mnemonic, seed, k2, hex(k3), s, v, a)
    }

    data class Published(val mnemonic: String, val seed: ByteArray, val k2: ByteArray, val k3Hex: String, val address: String,
                         val txid: String, val height: Long, val config: VaultConfig, val heirK2s: List<ByteArray>)

    /**
     * Funds a fresh vault from the faucet, waits for maturity and publishes its VaultConfig
     * (heirs: name to address; each heir gets a random 16-byte K2). By default it was created two
     * days ago, past its one-day lock; [createdAt] and [termSec] let a test publish a vault whose
     * term has already ended. A [brief] is published in place of the full config.
     */
    fun publish(ctx: Context, vararg heirs: Pair<String, String>, termSec: Long = 365 * 86400L,
                createdAt: Long = System.currentTimeMillis() / 1000 - 2 * 86400L, brief: JSONObject? = null): Published {
        network()
        val k = keys()
        FaucetClient.requestFunding(k.address, 5_000_000_000_000L)
        waitFor("funds unlocked", 60_000) { MoneroConfigPublisher.fundsStatus(DAEMON, k.spend, k.view).unlockedPiconero > 0 }
        val heirK2s = heirs.map { ByteArray(16).also { SecureRandom().nextBytes(it) } }
        val seed32 = MoneroConfigPublisher.canonicalSeed32(k.seed)
        val wrap = HeirCrypto.deriveKHeirs(heirK2s)
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val eh = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(wrap, "AES"), GCMParameterSpec(128, iv)); iv + doFinal(seed32) }
        val bp = if (heirs.isEmpty()) 0 else 10_000 / heirs.size
        val cfg = VaultConfig(version = 2, mode = 1, termSec = termSec, lockSec = 86400L, payoutSec = 0L,
            te = createdAt + termSec, le = createdAt + 86400L, pi = 0L, np = createdAt + 86400L, payoutType = 1, payoutPercent = 100,
            ownerReceives = 0, heirsScheme = 1, heirsPercent = 100, payoutAddress = keys().address, payoutHash = "", proportionsHash = "",
            encryptedNormal = "", encryptedRescue = "", encryptedHeirs = hex(eh), heirCount = heirs.size,
            heirs = heirs.mapIndexed { i, (n, a) -> VaultConfig.HeirConfig(n, a, hex(heirK2s[i]), HeirCrypto.sha256Hex(heirK2s[i]), bp) },
            vaultMoneroAddress = k.address, createdAt = createdAt)
        val env = MoneroConfigPublisher.buildEnvelope(seed32, k.k2, brief?.toString() ?: cfg.toJson())
        val built = MoneroConfigPublisher.publishBuildKeys(DAEMON, k.spend, k.view, env)
        val txid = MoneroConfigPublisher.publishRelay(DAEMON, built.txHex)
        val rpc = MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl(DAEMON), emptyList())
        fun mined() = runBlocking { rpc.getTransactionsRaw(listOf(txid)) }.firstOrNull()?.optLong("block_height", -1) ?: -1
        waitFor("publication mined") { mined() > 0 }
        val h = mined()
        return Published(k.mnemonic, k.seed, k.k2, k.k3Hex, k.address, txid, h, cfg, heirK2s)
    }

    /** Stores the owner's K1/K2 (KeyRetriever) and PIN, as setup leaves them. */
    fun storeOwner(ctx: Context, p: Published, pin: String = "123456") {
        AndroidKeyStoreStandIn.install()
        KeyRetriever(ctx).storeEncryptedKeys(p.seed, p.k2)
        UnlockViewModel.storePin(ctx, pin)
    }
}

package top.mirovo.security.monero

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.testing.TestVault

/** Config scan (forward, reverse, from height) and the vault service's funds status, on the stand-in network. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScanAndFundsTest {
    companion object { val p by lazy { TestVault.publish(androidx.test.core.app.ApplicationProvider.getApplicationContext(), "Anna" to TestVault.keys().address) } }
    private val scanner get() = MoneroConfigScanner(MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl(TestVault.DAEMON), emptyList()))
    private val seed32 get() = MoneroConfigPublisher.canonicalSeed32(p.seed)
    private val wrongK2 = ByteArray(16) { 5 }

    // Slow blocks, so that the funds are still seen locked between the faucet block and maturity.
    @Before fun up() { TestVault.blockMs = 500; TestVault.network() }

    @Test fun publishedConfigIsFoundForwardAndReverseAndWrongKeysOrEmptyRangesFail() = runBlocking<Unit> {
        val top = p.run { TestVault.waitBlocks(1); TestVault.height() } // a block past the (lazy) publication
        val found = scanner.scan(p.height - 3, top, seed32, p.k2, {})
        assertEquals(p.txid to p.height, found.txid to found.height)
        assertEquals(p.config.toJson(), found.cfgJson)
        assertEquals(p.txid, scanner.scanReverse(top, seed32, p.k2, p.height - 3, {}).txid)

        assertEquals(1, assertThrows(MoneroConfigScanner.FoundNotDecrypted::class.java) { runBlocking { scanner.scan(p.height, top, seed32, wrongK2, {}) } }.hits)
        assertEquals(1, assertThrows(MoneroConfigScanner.FoundNotDecrypted::class.java) { runBlocking { scanner.scanReverse(top, seed32, wrongK2, p.height, {}) } }.hits)
        assertThrows(NoSuchElementException::class.java) { runBlocking { scanner.scan(p.height + 1, top, seed32, p.k2, {}) } }
        assertThrows(NoSuchElementException::class.java) { runBlocking { scanner.scanReverse(top, seed32, p.k2, p.height + 1, {}) } }
        // A checkpoint past the publication resumes after it: nothing left to find.
        val cp = MoneroConfigScanner.ScanCheckpoint(top, p.height, 1)
        assertThrows(NoSuchElementException::class.java) { runBlocking { scanner.scan(p.height - 3, top, seed32, p.k2, {}, cp) } }
        val m2 = PvAccessCanon.deriveCanonK2(seed32).second
        assertThrows(NoSuchElementException::class.java) { runBlocking { PvAccessCanon.scanConfigFromHeight(seed32, m2, top + 1000) } }
    }

    @Test fun serverFundsStatusIsLockedThenUnlockedAndRateLimitFallsBackToTheWallet() {
        val k = TestVault.keys()
        fun status() = MoneroConfigPublisher.fundsStatusViaServer(k.spend, k.view, 0L, 0L)
        assertEquals(0L, status().lockedPiconero) // nothing yet
        val h = TestVault.height()
        FaucetClient.requestFunding(k.address, 3_000_000_000_000L)
        TestVault.waitFor("faucet mined") { TestVault.height() > h + 1 }
        status().let {
            assertEquals(3_000_000_000_000L to 0L, it.lockedPiconero to it.unlockedPiconero)
            assertTrue(it.blocksToUnlock in 1..10 && it.kiChecked && !it.incoming.single().mature)
        }
        TestVault.waitBlocks(10)
        status().let { assertEquals(0L to 3_000_000_000_000L, it.lockedPiconero to it.unlockedPiconero); assertTrue(it.incoming.single().mature) }

        // 20 service calls per 10 s per view key: the next is refused (retry clamped to >= 15 s), and
        // the payout service's lookup then goes on through the wallet channel.
        val x = TestVault.keys()
        repeat(20) { MoneroConfigPublisher.fundsStatusViaServer(x.spend, x.view, 0L, 0L) }
        assertEquals(15L, assertThrows(MoneroConfigPublisher.RateLimitException::class.java) { MoneroConfigPublisher.fundsStatusViaServer(x.spend, x.view, 0L, 0L) }.retryAfterSec)
        repeat(10) { runCatching { status() } }
        assertThrows(MoneroConfigPublisher.RateLimitException::class.java) { status() }
        assertEquals(3_000_000_000_000L, HeirPayoutService.fundsStatusRetried(k.spend, k.view, 0L).unlockedPiconero)
    }
}

/*
 * Drives K2CloseEngine's evaluate, evaluatePayoutState and execute under Robolectric on one record
 * built from fresh TestVault keys, and checks status strings, heights and the Russian user notes.
 * The second test's steps build on each other: storing the creation time in VaultMetaPrefs makes
 * the heights computable, and net flips the active network's internet capability between calls.
 */
package top.mirovo.security.payout

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.testing.TestVault

/**
 * K2 close phases reachable under Robolectric: before the term ends, without a publication point or
 * a known network, and waiting for the unlock block (ConsensusClient's tamper check keeps the block
 * unreached here, so the wallet phases behind it are not reached).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class K2CloseEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val k = TestVault.keys()
    /**
     * Seconds since the epoch; JUnit makes a new instance for each test, so each test's times are
     * relative to its own start.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Fields are positional, and only termEnd is later overridden by name; the second test uses
     * this record unchanged as one past its term.
     */
    private val rec = VaultRecordEntity("k2-close", k.address, 0, 0, now - 60, now - 30, 0, 0, 1, 100, "", "", "", "", "", 1, 0, false,
        moneroPubHeight = 1000, deltaSchema = 2)

    private fun eval(r: VaultRecordEntity, addr: String = k.address) = runBlocking { K2CloseEngine.evaluate(app, r, ByteArray(32), k.spend, k.view, addr) }
    private fun state(r: VaultRecordEntity) = runBlocking { K2CloseEngine.evaluatePayoutState(app, r, ByteArray(32), k.spend, k.view, k.address) }
    private fun net(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With on false the capabilities object stays empty, so the active network remains but
        // lacks internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    @Test fun beforeTermEndNothingIsDueAndCloseIsRefused() {
        val r = rec.copy(termEnd = now + 3600)
        assertEquals("not_due", eval(r).status)
        assertEquals("error" to "Срок хранилища не истёк — вывод остатков недоступен", state(r).let { it.phase to it.note })
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { K2CloseEngine.execute(app, r, ByteArray(32), k.spend, k.view, k.address, k.address) } }
        assertEquals("Срок хранилища не истёк: закрытие «без выплат» недоступно (досрочного закрытия нет)", e.message)
    }

    @Test fun afterTermEndHeightsNeedThePublicationPointAndANet() {
        assertEquals("error" to "Расчётная высота разблокировки недоступна (нет точки публикации)", eval(rec).let { it.status to it.message })
        // The call above runs before this creation time is stored and expects an error for it.
        VaultMetaPrefs.setCreatedAt(app, rec.commitment, now - 1200)
        val (open, pin) = K2CloseEngine.closeHeights(rec, now - 1200)!!
        // Swapping the first character for 'A' gives an address whose network is not recognised,
        // yet the same heights must still be reported.
        assertEquals(Triple("error", open to pin, "Сеть адреса не распознана"), eval(rec, "A" + k.address.drop(1)).let { Triple(it.status, it.scheduledHeight to it.unlockHeight, it.message) })

        net(true)
        val w = eval(rec)
        // Once online, the engine waits for the unlock block with none remaining and noNet false.
        assertEquals(listOf("waiting_block", open, pin, 0L, false), listOf(w.status, w.scheduledHeight, w.unlockHeight, w.remainingBlocks, w.noNet))
        assertEquals("error" to K2CloseEngine.k2WaitNote(0), state(rec).let { it.phase to it.note })
        net(false)
        assertEquals(true, eval(rec).noNet)
        assertEquals("error" to "Нет связи с сетью Monero — повторите позже", state(rec).let { it.phase to it.note })
    }
}

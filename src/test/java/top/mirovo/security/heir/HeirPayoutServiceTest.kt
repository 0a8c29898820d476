package top.mirovo.security.heir

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.mirovo.security.SigningGate
import top.mirovo.security.monero.FaucetClient
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.payout.PayoutCalculator.ParticipantShare
import top.mirovo.testing.TestVault

/** Close plans on the stand-in network, and the signing paths that SigningGate refuses under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeirPayoutServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun closePlanSplitsWhatTheQuoteLeavesByShares() = runBlocking {
        TestVault.network()
        val v = TestVault.keys(); val a = TestVault.keys().address; val b = TestVault.keys().address
        val shares = listOf(ParticipantShare("Anna", a, 7000), ParticipantShare("Boris", b, 3000))
        assertEquals("Нет участников закрытия", HeirPayoutService.closePlan(v.spend, v.view, v.address, emptyList()).error)
        assertTrue(HeirPayoutService.closePlan(v.spend, v.view, v.address, shares).let { it.ok && it.zeroBalance })

        FaucetClient.requestFunding(v.address, 3_000_000_000_000L)
        FaucetClient.requestFunding(v.address, 1_000_000_000_000L)
        TestVault.waitFor("unlocked") { MoneroConfigPublisher.fundsStatus(TestVault.DAEMON, v.spend, v.view).unlockedPiconero == 4_000_000_000_000L }
        val plan = HeirPayoutService.closePlan(v.spend, v.view, v.address, shares)
        assertTrue(plan.error, plan.ok)
        val q = MoneroConfigPublisher.closeQuote(v.spend, v.view, b, MoneroConfigPublisher.fundsStatus(TestVault.DAEMON, v.spend, v.view).incoming.map { it.block }, 2)
        assertEquals(4_000_000_000_000L to 0L, plan.totalUnspent to plan.lockedIncluded)
        assertEquals(q.feeAtomic to 4_000_000_000_000L - 2 * q.feeAtomic, plan.feeAtomic to plan.base)
        assertEquals(listOf("Anna" to plan.base * 7 / 10, "Boris" to plan.base - plan.base * 7 / 10), plan.participants.map { it.name to it.amountPiconero })
        assertEquals(listOf(a, b), plan.participants.map { it.address })
    }

    /** Signing paths are refused by the gate before any other check (empty shares, zero amount). */
    @Test fun closeVaultAndSweepAreRefusedByTheGateFirst() = runBlocking {
        val v = TestVault.keys()
        val refusal = runCatching { SigningGate.ensure(app, "TEST") }.exceptionOrNull()!!.message!!
        val close = HeirPayoutService.closeVault(app, v.spend, v.view, v.address, emptyList())
        assertEquals(false to "Закрытие не удалось: $refusal", close.success to close.errorMessage)
        val sweep = HeirPayoutService.sweepToAddress(app, v.spend, v.view, v.address, TestVault.keys().address, 0L)
        assertEquals(false to "Перенос не удался: $refusal", sweep.success to sweep.errorMessage)
    }
}

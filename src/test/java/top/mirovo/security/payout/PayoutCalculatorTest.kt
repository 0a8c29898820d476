/*
 * Plain JUnit checks of PayoutCalculator's basis-point split, its rounding and the per-period
 * claim amount.
 */
package top.mirovo.security.payout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import top.mirovo.security.payout.PayoutCalculator.ParticipantShare
import top.mirovo.security.payout.PayoutCalculator.ScheduleInput

class PayoutCalculatorTest {
    @Test fun closeSplitGivesRoundingRemainderToLast() {
        val shares = PayoutCalculator.regularBps(2, true, 0, 0).mapIndexed { i, bp -> ParticipantShare("p$i", "a$i", bp) }
        assertEquals(listOf(3333, 3333, 3334), shares.map { it.bp })
        val out = PayoutCalculator.closeSplit(1_000_000L, shares)
        // Each amount here is bp × 1,000,000 / 10,000, e.g. 3334 gives 333,400, and the three add
        // up to the whole.
        assertEquals(listOf(333_300L, 333_300L, 333_400L), out.map { it.amountPiconero })
        assertEquals(1_000_000L, out.sumOf { it.amountPiconero })
    }

    @Test fun linearClaimSplitsAvailableOverRemainingPeriods() {
        val base = ScheduleInput(1, 0, 1_000L, 100L, termEnd = 10_000L, nextPayout = 5_000L, payoutInterval = 2_000L, current = 6_000L)
        // осталось 4000 с → ceil(4000/2000)+1 = 3 выплаты из 900
        assertEquals(300L, PayoutCalculator.calculateClaim(base).amount)
        // At 4,000 the next payout time of 5,000 has not yet come, so nothing can be claimed.
        assertFalse(PayoutCalculator.calculateClaim(base.copy(current = 4_000L)).canClaim)
        // A current time equal to termEnd already counts as expired.
        assertEquals("Срок хранилища истёк", PayoutCalculator.calculateClaim(base.copy(current = 10_000L)).reason)
    }
}

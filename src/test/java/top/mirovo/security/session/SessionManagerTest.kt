/*
 * Robolectric tests of SessionManager's locking: idleFor advances the main looper's clock, so the
 * inactivity timer, the lock warning countdown and the background grace fire without real waiting.
 * @Before unlocks with a 60-second auto-lock, so each test starts UNLOCKED, and each lock's cause
 * is read from the reason on LockEventBus's latest event.
 */
package top.mirovo.security.session

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.annotation.Config
import top.mirovo.security.AppUnlock
import top.mirovo.security.session.SessionManager.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionManagerTest {
    /**
     * With the default of 0 it runs only tasks already due, letting posted state changes land.
     */
    private fun idle(sec: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))
    /**
     * Throws ClassCastException if the latest event is not a lock.
     */
    private fun lastLockReason() = (LockEventBus.events.value as LockEventBus.LockEvent.Locked).reason

    @Before fun unlock() {
        SessionManager.setAutoLockMs(60_000)
        SessionManager.unlock(ByteArray(32) { 1 }, ByteArray(32) { 2 }) { _, _ -> }
        idle()
        assertEquals(State.UNLOCKED, SessionManager.state.value)
    }

    @Test fun locksAfterInactivityWithTenSecondCountdown() {
        idle(50)
        // At 50 s into the 60 s auto-lock, 10 s remain, which the warning shows.
        assertEquals(10, SessionManager.lockWarningSec.value)
        idle(9)
        assertEquals(1, SessionManager.lockWarningSec.value)
        assertEquals(State.UNLOCKED, SessionManager.state.value)
        idle(1)
        assertEquals(State.LOCKED, SessionManager.state.value)
        assertTrue(lastLockReason().contains("inactivity"))
    }

    @Test fun manualAndBackgroundLocksAreNotInactivity() {
        SessionManager.lock()
        idle()
        assertFalse(lastLockReason().contains("inactivity"))
        unlock()
        SessionManager.scheduleBackgroundLock()
        // 30 s, half the auto-lock delay, are already enough for the background lock.
        idle(30)
        assertEquals(State.LOCKED, SessionManager.state.value)
        assertFalse(lastLockReason().contains("inactivity"))
    }

    /**
     * A bare subclass with empty callbacks, so only the base class's lifecycle handling acts.
     */
    class Screen : SessionAwareActivity() {
        override fun onSessionLocked(reason: String) {}
        override fun onSessionUnlocked() {}
        override fun onSensitiveRequired() {}
    }

    /** Going from one session-aware screen to another keeps the session; leaving the last one locks it after the grace. */
    @Test fun movingBetweenScreensKeepsTheSessionLeavingTheAppLocksIt() {
        val first = Robolectric.buildActivity(Screen::class.java).setup()
        val second = Robolectric.buildActivity(Screen::class.java).setup()
        first.pause().stop()
        // 31 s is past the 30 s background grace, yet the session holds because the second screen
        // is still started.
        idle(31)
        assertEquals(State.UNLOCKED, SessionManager.state.value)
        second.pause().stop()
        idle(30)
        assertEquals(State.LOCKED, SessionManager.state.value)
        assertTrue(lastLockReason().contains("background"))
    }

    @Test fun cancelledReauthLeavesAutoLockWorking() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var denied = ""
        // The first lambda throws if it is ever run; the second records the refusal.
        SensitiveOpsGuard(AppUnlock(activity)).withReauth(activity, { error("not authorized") }) { denied = it }
        idle()
        assertEquals(State.SENSITIVE_REQUIRED, SessionManager.state.value)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отмена")
        idle(3)
        assertTrue(denied, denied.startsWith("BIOMETRIC_FAILED"))
        // Activity after the cancelled prompt returns the state to UNLOCKED.
        SessionManager.recordActivity()
        idle()
        assertEquals(State.UNLOCKED, SessionManager.state.value)
        // A full 60 s without activity still locks, so the cancelled prompt left the timer
        // running.
        idle(60)
        assertEquals(State.LOCKED, SessionManager.state.value)
    }
}

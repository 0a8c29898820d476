package top.mirovo.security.session

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.diag.ResidueAuditor

/**
 * All timers run on a main-looper Handler. State changes go through postValue, so _state.value
 * only changes once the main thread dispatches the post.
 */
object SessionManager {

    private const val BACKGROUND_LOCK_GRACE_MS = 30_000L

    /** Максимум system-print-hold: если hold не сброшен, force-lock через 10 мин. */
    private const val PRINT_HOLD_MAX_MS = 10 * 60 * 1000L

    /** Максимум kitHold: force-lock на всякий случай через 2 часа,
     *  даже если hold так и не был сброшен. */
    private const val KIT_HOLD_MAX_MS = 120 * 60 * 1000L

    enum class State { UNINITIALIZED, LOCKED, UNLOCKED, SENSITIVE_REQUIRED }

    private val _state = MutableLiveData<State>(State.UNINITIALIZED)
    val state: LiveData<State> = _state

    private val _lastActivityAt = MutableLiveData<Long>(0L)
    val lastActivityAt: LiveData<Long> = _lastActivityAt

    private var k1Seed: ByteArray? = null
    private var k2: ByteArray? = null

    private val handler = Handler(Looper.getMainLooper())
    private var pendingLockRunnable: Runnable? = null
    private var pendingBackgroundLock: Runnable? = null
    private var pendingPrintHoldLock: Runnable? = null
    @Volatile private var printHold: Boolean = false

    /**
     * Аналог printHold: пока true, авто-лок по таймеру не срабатывает и
     * фоновый лок не планируется. Наружный max = KIT_HOLD_MAX_MS.
     */
    @Volatile private var kitHold: Boolean = false
    private var pendingKitHoldLock: Runnable? = null

    /**
     * 5 minutes until setAutoLockMs is called. After that it always lies between 1 and 60 minutes.
     */
    private var autoLockMs: Long = 5 * 60 * 1000L

    private val _lockWarningSec = MutableLiveData<Int>(0)
    val lockWarningSec: LiveData<Int> = _lockWarningSec
    private val LOCK_WARNING_SECONDS = 10L

    fun setAutoLockMs(ms: Long) {
        // For example, 15 minutes from LockPrefs gives 900_000 ms. 30_000 becomes 60_000.
        autoLockMs = ms.coerceIn(60_000L, 60 * 60_000L)
        rescheduleAutoLock()
    }

    fun unlock(k1: ByteArray, k2Bytes: ByteArray, dbOpener: (ByteArray, ByteArray) -> Unit) {
        // defensive-lock только если сессия НЕ чистая; при чистой сессии
        // unlock не публикует Locked.
        if (k1Seed != null || k2 != null || SecureDatabase.getInstance() != null) {
            // lock() zeroizes the previous keys, closes the DB and publishes Locked before the new
            // keys are stored.
            lock()
        } else {
            PvLog.log("SESSION",
                "b346: unlock при чистой сессии — defensive-lock пропущен (K3-restore не прерывается)")
        }
        // The caller's arrays are copied, and lock() zeroizes only these copies, so the caller
        // stays responsible for wiping its own arrays.
        this.k1Seed = k1.copyOf()
        this.k2 = k2Bytes.copyOf()
        // If dbOpener throws, the copied keys stay in the fields and no UNLOCKED is posted.
        dbOpener(k1Seed!!, k2!!)
        // The post is asynchronous, so _state.value still holds the previous state for the rest of
        // this call; the auto-lock is armed by a post queued after it, once UNLOCKED is set.
        _state.postValue(State.UNLOCKED)
        handler.post { recordActivity() }
        LockEventBus.publish(LockEventBus.LockEvent.Unlocked)
        // ResidueAuditor snapshot «unlock-done» — DB открыта, ключи в heap
        try {
            ResidueAuditor.snapshot("session", "unlocked (DB open)")
        } catch (_: Exception) {}
    }

    fun lock(reason: String = "Locked") {
        // All timers and holds are cleared first so that no pending runnable calls lock() again.
        // The DB is closed before its keys are zeroized.
        cancelAutoLock()
        cancelBackgroundLock()
        // Сброс system-print-hold при любом lock, чтобы не остался висящий hold
        printHold = false
        pendingPrintHoldLock?.let { handler.removeCallbacks(it) }
        pendingPrintHoldLock = null
        // то же для kit-холда
        kitHold = false
        pendingKitHoldLock?.let { handler.removeCallbacks(it) }
        pendingKitHoldLock = null
        SecureDatabase.closeInstance()
        k1Seed?.let { MemoryGuard.zeroize(it) }
        k2?.let { MemoryGuard.zeroize(it) }
        k1Seed = null
        k2 = null
        _state.postValue(State.LOCKED)
        LockEventBus.publish(LockEventBus.LockEvent.Locked(reason))
        // ResidueAuditor snapshot «lock-done» — ключи обнулены, DB закрыта
        try {
            ResidueAuditor.snapshot("session", "locked (K1/K2 zeroized, DB closed)", false, false)
        } catch (_: Exception) {}
    }

    fun recordActivity() {
        _lastActivityAt.postValue(SystemClock.elapsedRealtime())
        // SystemClock.elapsedRealtime сбрасывается при reboot, поэтому пишем
        // отдельно wall-clock epoch.
        lastActivityEpochMs = System.currentTimeMillis()
        rescheduleAutoLock()
    }

    /** Wall-clock snapshot of last user activity. */
    @Volatile var lastActivityEpochMs: Long = 0L
        private set

    fun requireSensitiveOp() { _state.postValue(State.SENSITIVE_REQUIRED) }

    /**
     * Снимает состояние SENSITIVE_REQUIRED, возвращая UNLOCKED.
     * recordActivity() НЕ вызывается — сессия продлевается только
     * реальной активностью пользователя.
     */
    fun confirmSensitiveOp() {
        // Compares the current value and ignores any post still pending.
        if (_state.value == State.SENSITIVE_REQUIRED) {
            _state.postValue(State.UNLOCKED)
        }
    }

    fun isUnlocked(): Boolean = _state.value == State.UNLOCKED

    fun scheduleBackgroundLock() {
        cancelBackgroundLock()
        // Only UNLOCKED schedules a lock. A print or kit hold suppresses it entirely.
        if (_state.value != State.UNLOCKED) return
        // System-print hold активен — не лочим пока активити в фоне (юзер в печать-диалоге)
        if (printHold) return
        // и при активном kit-холде — не лочим при сворачивании
        if (kitHold) return
        val r = Runnable { lock("Auto-lock (background)") }
        pendingBackgroundLock = r
        handler.postDelayed(r, BACKGROUND_LOCK_GRACE_MS)
    }

    fun cancelBackgroundLock() {
        pendingBackgroundLock?.let { handler.removeCallbacks(it) }
        pendingBackgroundLock = null
    }

    /**
     * Помечает системную лист-печать активной. Пока hold=true, BACKGROUND_LOCK
     * через 30s и auto-lock по inactivity не срабатывают.
     * Force-lock через PRINT_HOLD_MAX_MS на случай если юзер забыл закрыть.
     */
    fun startSystemPrintHold() {
        if (_state.value != State.UNLOCKED) return
        printHold = true
        cancelAutoLock()
        cancelBackgroundLock()
        // Each repeated start restarts the 10-minute maximum.
        pendingPrintHoldLock?.let { handler.removeCallbacks(it) }
        // The runnable clears the hold itself so that lock() runs with no hold set.
        val r = Runnable { printHold = false; pendingPrintHoldLock = null; lock() }
        pendingPrintHoldLock = r
        handler.postDelayed(r, PRINT_HOLD_MAX_MS)
    }

    /**
     * Сбрасывает printHold — вызывается в onStart активити, вернувшейся
     * на экран. После этого auto-lock таймер заново стартует от текущего момента.
     */
    fun endSystemPrintHold() {
        if (!printHold) return
        printHold = false
        pendingPrintHoldLock?.let { handler.removeCallbacks(it) }
        pendingPrintHoldLock = null
        recordActivity()
    }

    /**
     * Пока kit-hold активен, inactivity-auto-lock не срабатывает и фоновый лок не
     * планируется — до явного endKitHold(). Force-lock через KIT_HOLD_MAX_MS.
     */
    fun startKitHold() {
        if (_state.value != State.UNLOCKED) return
        // A repeated start is ignored, so the 2-hour maximum counts from the first start.
        if (kitHold) return
        kitHold = true
        cancelAutoLock()
        cancelBackgroundLock()
        pendingKitHoldLock?.let { handler.removeCallbacks(it) }
        val r = Runnable { kitHold = false; pendingKitHoldLock = null; lock() }
        pendingKitHoldLock = r
        handler.postDelayed(r, KIT_HOLD_MAX_MS)
    }

    /**
     * Сбрасывает kitHold. После этого лок-таймер стартует с нуля.
     */
    fun endKitHold() {
        if (!kitHold) return
        kitHold = false
        pendingKitHoldLock?.let { handler.removeCallbacks(it) }
        pendingKitHoldLock = null
        recordActivity()
    }

    /** Текущий настроенный таймаут авто-блокировки в мс (для отладки/UI). */
    fun currentAutoLockMs(): Long = autoLockMs

    private fun rescheduleAutoLock() {
        cancelAutoLock()
        if (_state.value != State.UNLOCKED) return
        if (printHold) return  // system-print — пропускаем inactivity-lock
        if (kitHold) return    // kit-удержание — тоже
        val r = Runnable { lock("Auto-lock (inactivity)") }
        pendingLockRunnable = r
        handler.postDelayed(r, autoLockMs)

        // Schedule per-second countdown starting at (autoLockMs - 10s)
        // With autoLockMs 60_000, the countdown starts at 50 s and posts 10, 9, … 1 one second
        // apart, and the lock fires at 60 s. The clamp to zero covers timeouts under 10 s.
        val warningStartMs = (autoLockMs - (LOCK_WARNING_SECONDS * 1000L)).coerceAtLeast(0L)
        val warningRunnable = object : Runnable {
            private var secondsLeft = LOCK_WARNING_SECONDS
            override fun run() {
                // The countdown stops without posting once the state has left UNLOCKED.
                if (_state.value != State.UNLOCKED) return
                _lockWarningSec.postValue(secondsLeft.toInt())
                if (secondsLeft > 1) {
                    secondsLeft--
                    handler.postDelayed(this, 1000L)
                }
            }
        }
        // The countdown reposts the same object, so removeCallbacks on it also removes any pending
        // tick.
        pendingWarningRunnable = warningRunnable
        handler.postDelayed(warningRunnable, warningStartMs)
    }

    private var pendingWarningRunnable: Runnable? = null

    private fun cancelAutoLock() {
        pendingLockRunnable?.let { handler.removeCallbacks(it) }
        pendingLockRunnable = null
        pendingWarningRunnable?.let { handler.removeCallbacks(it) }
        pendingWarningRunnable = null
        val cur = _lockWarningSec.value
        // Resets the countdown to 0 and skips the post when it is already 0. A null value is also
        // reset.
        if (cur == null || cur != 0) _lockWarningSec.postValue(0)
    }
}

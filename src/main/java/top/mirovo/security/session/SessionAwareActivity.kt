package top.mirovo.security.session

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * SessionAwareActivity – базовый класс для всех Activity,
 * которые работают с защищёнными данными.
 *
 * Любая Activity, наследующая этот класс, автоматически:
 *   1. Подписывается на LockEventBus.events — реагирует на любые
 *      события блокировки из любого другого места приложения.
 *   2. Вызывает SessionManager.recordActivity() при каждом
 *      взаимодействии пользователя (сброс таймер авто-блокировки).
 *   3. Отменяет фоновый лок при возврате на экран и планирует его
 *      (после grace-периода) при уходе в фон.
 *
 * Использование — просто сменить базовый класс:
 *   class SomeActivity : SessionAwareActivity() { ... }
 */
abstract class SessionAwareActivity : FragmentActivity() {

    // ─── Жизненный цикл ───────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Применить актуальный таймаут из prefs
        SessionManager.setAutoLockMs(LockPrefs.autoLockMinutes(this) * 60_000L)

        // Подписаться на глобальные события блокировки
        LockEventBus.events.observe(this) { event ->
            when (event) {
                is LockEventBus.LockEvent.Locked            -> onSessionLocked(event.reason)
                is LockEventBus.LockEvent.Unlocked          -> {
                    // Because LiveData replays its last value, a newly created activity whose last
                    // event was Unlocked also runs clearLeftOpen on subscribe. A last event of
                    // Locked reaches onSessionLocked right away.
                    LockPrefs.clearLeftOpen(this)   // сбросить warning-маркер
                    onSessionUnlocked()
                }
                is LockEventBus.LockEvent.SensitiveRequired -> onSensitiveRequired()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        started++
        // При входе в приложение — остановить таймер фонового запирания и
        // сбросить любой pending print-hold (юзер мог завершить скан/просмотр)
        SessionManager.cancelBackgroundLock()
        // This does nothing when no print hold is active. Otherwise it records activity, which
        // restarts the inactivity timer.
        SessionManager.endSystemPrintHold()
    }

    override fun onStop() {
        super.onStop()
        // Если сеанс открыт — запустить таймер фонового запирания и записать
        // момент «левого оставления». Only once no session-aware screen is started: a move to
        // another screen starts that one before this one stops.
        if (--started == 0 && SessionManager.isUnlocked()) {
            // isUnlocked is true only in UNLOCKED. In SENSITIVE_REQUIRED neither the marker nor
            // the background lock is set. The marker is written before scheduling.
            LockPrefs.markLeftOpen(this)
            // The lock fires after the 30 s grace unless an onStart cancels it first.
            SessionManager.scheduleBackgroundLock()
        }
    }

    // ─── Активность пользователя ──────────────────────────────────

    /**
     * Вызывается Android-ом при взаимодействии пользователя с Activity
     * (тач, кнопка, скролл). Metод-трампин — один вызов в одном месте.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch, key or scroll restarts the inactivity timer and refreshes
        // lastActivityEpochMs.
        SessionManager.recordActivity()
    }

    // ─── Callback-и — переопределить в подклассе ─────────────────

    private companion object {
        /** Session-aware screens between onStart and onStop, all instances together. */
        var started = 0
    }

    protected abstract fun onSessionLocked(reason: String)
    protected abstract fun onSessionUnlocked()
    protected abstract fun onSensitiveRequired()
}

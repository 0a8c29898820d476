package top.mirovo.security.session

import android.content.Context
import android.content.SharedPreferences

/**
 * LockPrefs – персистентное хранение настроек auto-lock и маркера
 * «сеанс оставлен открытым».
 */
object LockPrefs {

    /**
     * Held in memory only. After a process restart it starts false, so the left-open warning can
     * show once more for the same marker.
     */
    @Volatile
    private var warnedThisEpisode = false

    private const val FILE = "pv_lock_prefs"
    private const val KEY_AUTOLOCK_MIN = "auto_lock_minutes"

    /**
     * Timestamp (epoch ms), когда пользователь ушёл в фон, оставив уязвимый
     * сеанс открытым. 0 → маркер сброшен.
     */
    private const val KEY_LEFT_OPEN_AT = "left_open_at_epoch"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun autoLockMinutes(ctx: Context): Int =
        prefs(ctx).getInt(KEY_AUTOLOCK_MIN, 15)

    fun setAutoLockMinutes(ctx: Context, minutes: Int) {
        // Clamped to 1..60 minutes. For example, 0 is stored as 1 and 90 as 60.
        prefs(ctx).edit().putInt(KEY_AUTOLOCK_MIN, minutes.coerceIn(1, 60)).commit()
    }

    /**
     * Отметить момент, когда пользователь ушёл в фон, оставив open сеанс.
     * Вызывать из onStop в activity-хосте. commit() (sync) — гарантируем запись
     * до того, как Activity задестроится при резком kill.
     */
    fun markLeftOpen(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_LEFT_OPEN_AT, System.currentTimeMillis()).commit()
        warnedThisEpisode = false // разрешить предупредить на этом новом «уходе»
    }

    /** Аналог markLeftOpen с явно заданным временем; epochMs <= 0 игнорируется. */
    fun markLeftOpenAt(ctx: Context, epochMs: Long) {
        if (epochMs <= 0L) return
        prefs(ctx).edit().putLong(KEY_LEFT_OPEN_AT, epochMs).commit()
        warnedThisEpisode = false
    }

    /** Сброс маркера «оставлен открытым». */
    fun clearLeftOpen(ctx: Context) {
        prefs(ctx).edit().putLong(KEY_LEFT_OPEN_AT, 0L).commit()
        warnedThisEpisode = false
    }

    /**
     * true когда пора показать «оставил сейф открытым N минут»:
     * если ушли больше timeout мс назад и ещё не показали. Use:
     *
     * ```
     * if (LockPrefs.shouldWarnLeftOpen(this, 900_000L)) {
     *     // показать warning
     *     LockPrefs.markLeftOpenWarned()
     * }
     * ```
     */
    fun shouldWarnLeftOpen(ctx: Context, timeoutMs: Long): Boolean {
        val at = prefs(ctx).getLong(KEY_LEFT_OPEN_AT, 0L)
        // A value of 0 or less means the marker is cleared, so there is never a warning.
        if (at <= 0L) return false
        // Uses wall-clock time. Left at T with timeoutMs 900_000, it returns true from T+15 min
        // onward. If the clock is set back, the difference goes negative and there is no warning.
        if (System.currentTimeMillis() - at < timeoutMs) return false
        return !warnedThisEpisode
    }

    /** Вызвать после показа warning-у, чтобы не показывать повторно. */
    fun markLeftOpenWarned() {
        warnedThisEpisode = true
    }
}

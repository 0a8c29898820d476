package top.mirovo.security

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Контрольная точка скана.
 *
 * Прогресс скана (cursor, tip0, scanned, floor) хранится одним JSON-значением в SharedPreferences,
 * чтобы после перезапуска процесса скан можно было продолжить с того же места.
 *
 * Checkpoint привязан к отпечатку сессии (fp) и mode: при несовпадении любого из них `load`
 * возвращает null. В checkpoint попадает только усечённый хэш, не сырые seed/ключ.
 */
object PvScanCheckpoint {
    private const val PREFS_NAME = "pv_scan_checkpoint"
    private const val KEY = "checkpoint"

    data class Saved(
        val fp: String,
        val mode: String,
        val tip0: Long,
        val cursor: Long,
        val scanned: Int,
        val floor: Long,
        val updatedAt: Long
    )

    /** Отпечаток сессии: первые 16 hex-символов SHA-256(seed32 ‖ k2Canon); пустая строка при ошибке. */
    fun fingerprint(seed32: ByteArray, k2Canon: ByteArray): String = try {
        /**
         * A failure returns "", which save() refuses to store.
         */
        val d = MessageDigest.getInstance("SHA-256")
        d.update(seed32); d.update(k2Canon)
        /**
         * Each byte gives two hex digits, so 16 characters are the first 8 bytes of the digest.
         */
        d.digest().joinToString("") { "%02x".format(it) }.take(16)
    } catch (_: Exception) { "" }

    /** Сохраняет checkpoint одним JSON-значением; пропускается при пустом fp или cursor ≤ 0. */
    fun save(context: Context, fp: String, mode: String, tip0: Long, cursor: Long, scanned: Int, floor: Long = 1L) {
        try {
            // Matches load(), which also rejects cursor ≤ 0.
            if (fp.isBlank() || cursor <= 0L) return
            val o = JSONObject()
                .put("fp", fp).put("mode", mode).put("tip0", tip0).put("cursor", cursor)
                .put("scanned", scanned).put("floor", floor)
                .put("ts", System.currentTimeMillis())
            // One key holds the only checkpoint, so saving for a new fp or mode replaces the old
            // one. apply() writes asynchronously.
            prefs(context).edit().putString(KEY, o.toString()).apply()
        } catch (e: Exception) { /* best-effort — лучше re-scan, чем падение */ }
    }

    /** Checkpoint для (fp, mode) с cursor > 0, либо null (нет, битый JSON или другой fp/mode). */
    fun load(context: Context, fp: String, mode: String): Saved? = try {
        val s = prefs(context).getString(KEY, null)
        if (s == null) null
        else {
            val o = JSONObject(s)
            val rFp = o.optString("fp")
            val rMode = o.optString("mode")
            // A missing cursor throws here and load() returns null.
            val rCursor = o.getLong("cursor")
            if (rFp != fp || rMode != mode || rCursor <= 0L) null
            else Saved(rFp, rMode, o.optLong("tip0", rCursor), rCursor,
                o.optInt("scanned", 0), o.optLong("floor", 1L), o.optLong("ts", 0L))
        }
    } catch (e: Exception) { null }

    /** Явный «с нуля» — удаляет checkpoint. */
    fun clear(context: Context) { try { prefs(context).edit().remove(KEY).apply() } catch (e: Exception) {} }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

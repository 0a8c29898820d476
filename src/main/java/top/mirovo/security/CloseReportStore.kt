/*
 * Keeps one close report as a JSON string in a private SharedPreferences file, with each save
 * replacing the last, and separately keeps the timestamp of the report last shown. A caller can
 * compare the loaded timestampMs with shownTs, then pass that timestamp to markShown. Every method
 * swallows exceptions, so failures appear only as null or 0.
 */
package top.mirovo.security

import android.content.Context
import org.json.JSONObject

/**
 * Stores the last close report in SharedPreferences.
 * Single active report; new one overwrites.
 */
object CloseReportStore {

    data class Report(
        val timestampMs: Long,
        val kind: String,
        val ok: Boolean,
        val message: String,
        val vaultId: String = ""
    )

    private const val FILE = "pv_close_report"
    private const val KEY_JSON = "last_report"
    private const val KEY_SHOWN_TS = "last_report_shown_ts"

    fun save(ctx: Context, vaultId: String, kind: String, ok: Boolean, message: String) {
        try {
            val json = JSONObject().apply {
                put("ts", System.currentTimeMillis())
                put("kind", kind)
                put("ok", ok)
                // Longer values are cut to their first 32 characters here and 8000 for the
                // message; shorter ones are stored whole.
                put("vaultId", vaultId.take(32))
                put("message", message.take(8000))
            }
            // commit writes synchronously; its boolean result is ignored.
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putString(KEY_JSON, json.toString()).commit()
        } catch (_: Exception) {}
    }

    fun load(ctx: Context): Report? {
        try {
            val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_JSON, null) ?: return null
            val json = JSONObject(raw)
            // Missing keys fall back to defaults, so partial JSON still yields a Report with ts 0
            // and ok false.
            return Report(
                timestampMs = json.optLong("ts", 0L),
                kind = json.optString("kind", ""),
                ok = json.optBoolean("ok", false),
                message = json.optString("message", ""),
                vaultId = json.optString("vaultId", "")
            )
        } catch (_: Exception) { return null }
    }

    fun shownTs(ctx: Context): Long {
        return try {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(KEY_SHOWN_TS, 0L)
        } catch (_: Exception) { 0L }
    }

    fun markShown(ctx: Context, ts: Long) {
        try {
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putLong(KEY_SHOWN_TS, ts).commit()
        } catch (_: Exception) {}
    }

    fun clear(ctx: Context) {
        try {
            // Removes only the report; the shown timestamp remains.
            ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().remove(KEY_JSON).commit()
        } catch (_: Exception) {}
    }
}

/*
 * Keeps per-commitment Heartbeat settings and history in one private SharedPreferences file,
 * keying every value by field name plus commitment so that commitments never share state.
 * Suspension, interval and mode are single values read with defaults when unset. appendJournal
 * advances a counter and adds a JSON entry to a capped array. entries parses that array newest
 * first, and lastEntry and rolling12mAutoSpend build on it. Writes go through apply, so they
 * persist asynchronously.
 */
package top.mirovo.security.payout

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-commitment Heartbeat state: suspension, interval years, mode (AUTO/MANUAL),
 * the Heartbeat journal and the rolling-12-month AUTO spend.
 */
object HeartbeatPrefs {

    private const val FILE = "pv_heartbeat"
    const val DEFAULT_HEARTBEAT_YEARS = 2
    /** AUTO-Heartbeat budget per rolling 12 months, in piconero. */
    const val BUDGET_YEAR_PICONERO = 500_000_000_000L
    private const val JOURNAL_CAP = 50

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    /**
     * The field name comes first, so field "hb_mode" with commitment "abc" gives the key
     * "hb_mode_abc".
     */
    private fun k(commitment: String, field: String) = "${field}_$commitment"

    // ── Suspension ─────────────────────────────────────────────────────────────
    fun isSuspended(ctx: Context, commitment: String) =
        prefs(ctx).getBoolean(k(commitment, "hb_suspended"), false)

    fun suspendReason(ctx: Context, commitment: String) =
        prefs(ctx).getString(k(commitment, "hb_reason"), "") ?: ""

    fun setSuspended(ctx: Context, commitment: String, reason: String) =
        prefs(ctx).edit().putBoolean(k(commitment, "hb_suspended"), true)
            .putString(k(commitment, "hb_reason"), reason).apply()

    /** Clears the suspension and its reason. */
    fun resumeAuto(ctx: Context, commitment: String) =
        prefs(ctx).edit().putBoolean(k(commitment, "hb_suspended"), false)
            .putString(k(commitment, "hb_reason"), "").apply()

    // ── Interval + mode ────────────────────────────────────────────────────────
    fun years(ctx: Context, commitment: String) =
        prefs(ctx).getInt(k(commitment, "hb_years"), DEFAULT_HEARTBEAT_YEARS)

    /**
     * Zero or negative values are silently ignored, leaving the stored value or the default of 2
     * in place.
     */
    fun setYears(ctx: Context, commitment: String, years: Int) {
        if (years > 0) prefs(ctx).edit().putInt(k(commitment, "hb_years"), years).apply()
    }

    fun mode(ctx: Context, commitment: String) =
        prefs(ctx).getString(k(commitment, "hb_mode"), "AUTO") ?: "AUTO"

    /**
     * Any other string, including lowercase "auto", is dropped without error.
     */
    fun setMode(ctx: Context, commitment: String, mode: String) {
        if (mode == "AUTO" || mode == "MANUAL") {
            prefs(ctx).edit().putString(k(commitment, "hb_mode"), mode).apply()
        }
    }

    // ── Journal ────────────────────────────────────────────────────────────────
    fun counter(ctx: Context, commitment: String) =
        prefs(ctx).getInt(k(commitment, "hb_counter"), 0)

    /** Records a Heartbeat in the journal (at most JOURNAL_CAP entries kept). fee in piconero; AUTO iff !manual. */
    fun appendJournal(
        ctx: Context, commitment: String, height: Long, feePiconero: Long, manual: Boolean,
    ) {
        val pr = prefs(ctx)
        // The counter is stored separately and never drops when old entries are trimmed, so n
        // stays increasing; after 60 appends the journal holds entries 11 to 60.
        val n = pr.getInt(k(commitment, "hb_counter"), 0) + 1
        val arr = JSONArray(pr.getString(k(commitment, "hb_journal"), "[]"))
        arr.put(
            JSONObject().apply {
                put("n", n)
                put("height", height)
                put("date", System.currentTimeMillis() / 1000)
                put("fee", feePiconero)
                put("manual", manual)
            },
        )
        // New entries go to the end, so removing index 0 discards the oldest and keeps the newest
        // JOURNAL_CAP.
        while (arr.length() > JOURNAL_CAP) arr.remove(0)
        pr.edit().putInt(k(commitment, "hb_counter"), n)
            .putString(k(commitment, "hb_journal"), arr.toString()).apply()
    }

    data class HbEntry(val n: Int, val height: Long, val dateSec: Long, val feePiconero: Long, val manual: Boolean)

    /** Journal entries, newest first. */
    fun entries(ctx: Context, commitment: String): List<HbEntry> {
        /**
         * Stored text that fails to parse yields an empty list instead of an exception.
         */
        val arr = try {
            JSONArray(prefs(ctx).getString(k(commitment, "hb_journal"), "[]"))
        } catch (e: Exception) { return emptyList() }
        val out = ArrayList<HbEntry>()
        /**
         * Iterating backwards puts the newest entry first; non-object elements are skipped, and
         * missing fields read as 0 or false.
         */
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(HbEntry(o.optInt("n"), o.optLong("height"), o.optLong("date"), o.optLong("fee"), o.optBoolean("manual")))
        }
        return out
    }

    fun lastEntry(ctx: Context, commitment: String): HbEntry? = entries(ctx, commitment).firstOrNull()

    /** Sum of fees of AUTO entries within the last 12 months. */
    fun rolling12mAutoSpend(ctx: Context, commitment: String, nowSec: Long = System.currentTimeMillis() / 1000): Long {
        // The window is a fixed 365 days of seconds, and an entry dated exactly at the threshold
        // still counts; nowSec 40000000 gives threshold 8464000.
        val threshold = nowSec - 365L * 24 * 3600
        var sum = 0L
        for (e in entries(ctx, commitment)) {
            if (!e.manual && e.dateSec >= threshold) sum += e.feePiconero
        }
        return sum
    }
}

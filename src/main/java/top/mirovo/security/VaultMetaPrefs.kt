/*
 * Keeps per-vault metadata in one private SharedPreferences file, storing each value under a fixed
 * prefix followed by the commitment string, plus one global balance-logic version. Getters return
 * a neutral default (0, an empty string, an empty list or null) when nothing is stored, and most
 * also return it for a blank commitment. Setters ignore blank commitments and, for most keys,
 * non-positive values. Several entries merge instead of overwriting: the deposit anchor and
 * scan_from only move down, relock and cost amounts accumulate, and part txids are appended
 * without duplicates.
 */
package top.mirovo.security

import android.content.Context

/**
 * Локальные метаданные Vault в SharedPreferences Android, по ключу commitment.
 */
object VaultMetaPrefs {

    /** Текущая версия логики баланса; сравнивается с сохранённой через getBalanceLogicVersion. */
    const val BALANCE_LOGIC_VERSION: Int = 253

    /**
     * Every key of this object lives in this single file, so clearAll wipes all commitments and
     * the global version at once.
     */
    private const val FILE = "pv_vault_meta"
    private const val BAL_LOGIC_KEY = "balance_logic_version"
    /**
     * The commitment is appended verbatim, so each commitment gets its own independent entry under
     * every prefix.
     */
    private fun key(commitment: String) = "created_at_$commitment"

    /** Прочитать сохранённую дату создания (Unix-секунды). 0 = не сохранена. */
    fun getCreatedAt(context: Context, commitment: String): Long =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(key(commitment), 0L)

    /** Сохранить дату создания (Unix-секунды). */
    fun setCreatedAt(context: Context, commitment: String, epochSec: Long) {
        // Zero or negative times are never stored, so 0 from getCreatedAt always means nothing has
        // been saved.
        if (commitment.isBlank() || epochSec <= 0L) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(key(commitment), epochSec).apply()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // K2-SWEEP: txid перелива k2 по commitment. Пустая строка — не сохранён.
    // ─────────────────────────────────────────────────────────────────────────
    private fun kskey(commitment: String) = "k2_sweep_tx_$commitment"

    fun getK2SweepTx(context: Context, commitment: String): String {
        if (commitment.isBlank()) return ""
        // The getString signature allows null, and the elvis operator maps that to the same empty
        // string used for "not saved".
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(kskey(commitment), "") ?: ""
    }

    fun setK2SweepTx(context: Context, commitment: String, txid: String) {
        // A blank txid is ignored rather than stored, so forgetting a saved txid needs
        // clearK2SweepTx.
        if (commitment.isBlank() || txid.isBlank()) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(kskey(commitment), txid).apply()
    }

    fun clearK2SweepTx(context: Context, commitment: String) {
        if (commitment.isBlank()) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().remove(kskey(commitment)).apply()
    }

    // Сумма relock на pub (piconero), одиночное значение.
    private fun rkey(commitment: String) = "pub_relock_$commitment"

    fun getPubRelock(context: Context, commitment: String): Long {
        if (commitment.isBlank()) return 0L
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(rkey(commitment), 0L)
    }

    fun setPubRelock(context: Context, commitment: String, piconero: Long) {
        // Non-positive amounts are ignored, so this setter cannot reset the value to 0; only
        // addPubRelock zeroes it.
        if (commitment.isBlank() || piconero <= 0L) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(rkey(commitment), piconero).apply()
    }

    // Накопленная сумма relock и накопленная стоимость pub (piconero).
    private fun rskey(commitment: String) = "pub_relock_sum_$commitment"

    private fun pckey(commitment: String) = "pub_cost_$commitment"

    /** Накопленная сумма relock; если её нет — одиночное значение pub_relock_. */
    fun getPubRelockSum(context: Context, commitment: String): Long {
        if (commitment.isBlank()) return 0L
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A positive accumulated sum wins; otherwise the single value is returned, e.g. no sum and
        // single 300 gives 300.
        val sum = p.getLong(rskey(commitment), 0L)
        if (sum > 0L) return sum
        return p.getLong(rkey(commitment), 0L)
    }

    /** Добавить к накопленной сумме (старое одиночное значение переносится в сумму и обнуляется). */
    fun addPubRelock(context: Context, commitment: String, piconero: Long) {
        if (commitment.isBlank() || piconero <= 0L) return
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Taking the larger of the two keys folds a leftover single value into the sum: sum 0,
        // single 300, add 200 gives sum 500 and single 0.
        val base = maxOf(p.getLong(rskey(commitment), 0L), p.getLong(rkey(commitment), 0L))
        // Both keys are written in one editor, so the new sum and the zeroed single value are
        // applied together.
        p.edit()
            .putLong(rskey(commitment), base + piconero)
            .putLong(rkey(commitment), 0L)
            .apply()
    }

    fun getPubCost(context: Context, commitment: String): Long {
        if (commitment.isBlank()) return 0L
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(pckey(commitment), 0L)
    }

    fun addPubCost(context: Context, commitment: String, piconero: Long) {
        if (commitment.isBlank() || piconero <= 0L) return
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // The stored total starts from 0 when absent, e.g. stored 1000 plus 250 becomes 1250.
        p.edit().putLong(pckey(commitment), p.getLong(pckey(commitment), 0L) + piconero).apply()
    }

    // Периоды (сек): "term:lock:payout".
    private fun pkey(commitment: String) = "periods_$commitment"

    fun getPeriods(context: Context, commitment: String): Triple<Long, Long, Long>? {
        if (commitment.isBlank()) return null
        val raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(pkey(commitment), null) ?: return null
        // mapNotNull drops fields that fail to parse, which shrinks the list, so "600:300:60"
        // gives Triple(600, 300, 60) while "600:x:60" leaves two parts and returns null.
        val parts = raw.split(":").mapNotNull { it.toLongOrNull() }
        return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else null
    }

    fun setPeriods(context: Context, commitment: String, termSec: Long, lockSec: Long, payoutSec: Long) {
        // Only the term must be positive; lock and payout are stored as given, including 0 or
        // negative values.
        if (commitment.isBlank() || termSec <= 0L) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(pkey(commitment), "$termSec:$lockSec:$payoutSec").apply()
    }

    // Высота, с которой начинать скан.
    private fun skey(commitment: String) = "scan_from_$commitment"

    fun getScanFrom(context: Context, commitment: String): Long =
        if (commitment.isBlank()) 0L
        else context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(skey(commitment), 0L)

    fun setScanFrom(context: Context, commitment: String, height: Long) {
        // Non-positive heights are ignored, so scan_from can never be stored as 0 through this
        // path.
        if (commitment.isBlank() || height <= 0L) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(skey(commitment), height).apply()
    }

    // Версия логики, под которую посчитан кэш. Глобальная, не привязана к commitment.
    // 0 по умолчанию.
    fun getBalanceLogicVersion(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(BAL_LOGIC_KEY, 0)

    fun setBalanceLogicVersion(context: Context, v: Int) {
        // The key carries no commitment, so one version applies to all vaults.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putInt(BAL_LOGIC_KEY, v).apply()
    }

    // ЯКОРЬ ПОПОЛНЕНИЯ — высота пополнения. merge-only: значение только опускается.
    private fun dakey(commitment: String) = "deposit_anchor_$commitment"

    fun getDepositAnchor(context: Context, commitment: String): Long =
        if (commitment.isBlank()) 0L
        else context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(dakey(commitment), 0L)

    fun mergeDepositAnchor(context: Context, commitment: String, height: Long) {
        if (commitment.isBlank() || height <= 0L) return
        // Reads through getDepositAnchor, which returns 0 when nothing is stored, so the first
        // positive height is always written.
        val prev = getDepositAnchor(context, commitment)
        // Only a lower height replaces the anchor: with prev 500, height 700 leaves it unchanged
        // while height 400 stores 400.
        if (prev > 0L && prev <= height) return // уже закреплено не выше — держим нижнее
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(dakey(commitment), height).apply()
        // runCatching keeps a failure in logging from reaching the caller after the anchor has
        // already been written.
        runCatching {
            PvLog.log("SCAN", "b236: якорь пополнения = $height (было ${if (prev > 0) "$prev" else "—"})")
        }
    }

    // КУРСОР ГЛУБОКОГО СКАНА — записывается как есть, без merge.
    private fun dskey(commitment: String) = "deep_cursor_$commitment"

    fun getDeepScanCursor(context: Context, commitment: String): Long =
        if (commitment.isBlank()) 0L
        else context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(dskey(commitment), 0L)

    fun setDeepScanCursor(context: Context, commitment: String, height: Long) {
        // Unlike setScanFrom, any height including 0 or negative is stored, so the cursor can be
        // reset or moved back freely.
        if (commitment.isBlank()) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(dskey(commitment), height).apply()
    }

    // ЕДИНЫЙ ЯКОРЬ ОКНА СКАНА: минимум из scan_from, якоря пополнения и высот
    // pub/tx минус 12 (не ниже 0). scan_from только опускается.
    fun scanFloor(
        context: Context, commitment: String, moneroPubHeight: Long, txMinHeight: Long?
    ): Long {
        if (commitment.isBlank()) return 0L
        val cur = getScanFrom(context, commitment)
        // Holds up to four candidate heights; sources that are 0, negative or null are skipped
        // entirely.
        val cand = ArrayList<Long>(4)
        if (cur > 0L) cand += cur
        val dep = getDepositAnchor(context, commitment)
        if (dep > 0L) cand += dep
        // Both chain heights are lowered by 12 before joining the candidates, and the result may
        // be negative for very small heights.
        if (moneroPubHeight > 0L) cand += moneroPubHeight - 12L
        if (txMinHeight != null && txMinHeight > 0L) cand += txMinHeight - 12L
        // With no candidates the floor is 0, and a negative minimum is clamped to 0; e.g.
        // scan_from 1000, no anchor, pub height 950 and no tx height give min(1000, 938) = 938.
        val floor = cand.minOrNull()?.coerceAtLeast(0L) ?: 0L
        // The floor is persisted only when nothing is stored yet or it is lower, so scan_from only
        // moves down; a floor clamped to 0 is never written.
        if (floor > 0L && (cur <= 0L || floor < cur)) {
            setScanFrom(context, commitment, floor)
            runCatching {
                PvLog.log("SCAN", "b231: якорь окна скана закреплён: $floor (commitment=${commitment.take(8)}…)")
            }
        }
        // The computed floor is returned even when it was not persisted, e.g. 0 when pub height 5
        // produces -7.
        return floor
    }

    // ─────────────────────────────────────────────────────────────────────────
    // part_txids: список txid через запятую "a,b,c", без дублей.
    // ─────────────────────────────────────────────────────────────────────────
    private fun ptxKey(commitment: String) = "part_txids_$commitment"

    fun appendPartTxid(context: Context, commitment: String, txid: String) {
        if (commitment.isBlank() || txid.isBlank()) return
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val raw = prefs.getString(ptxKey(commitment), "") ?: ""
        // Exact matching against the split elements keeps the list free of duplicates, so repeated
        // appends of the same txid change nothing.
        if (raw.split(",").contains(txid)) return
        // An empty list takes the txid alone, which avoids a leading comma.
        prefs.edit().putString(ptxKey(commitment), if (raw.isEmpty()) txid else "$raw,$txid").apply()
    }

    fun getPartTxids(context: Context, commitment: String): List<String> {
        if (commitment.isBlank()) return emptyList()
        val raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(ptxKey(commitment), "") ?: ""
        // Splitting an empty string yields one empty element, and the filter turns that into an
        // empty list.
        return raw.split(",").filter { it.isNotBlank() }
    }

    // Штамп «pub верифицирован»: время (Unix-секунды) вызова setPubVerified. 0 = не ставился.
    private fun pvKey(commitment: String) = "pub_verified_$commitment"

    fun setPubVerified(context: Context, commitment: String) {
        if (commitment.isBlank()) return
        // Stores wall-clock seconds at the time of the call, and each later call overwrites the
        // stamp with the current time.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putLong(pvKey(commitment), System.currentTimeMillis() / 1000L).apply()
    }

    fun getPubVerified(context: Context, commitment: String): Long =
        if (commitment.isBlank()) 0L
        else context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getLong(pvKey(commitment), 0L)

    // ─────────────────────────────────────────────────────────────────────────
    // Окно блоков [from, to] последнего ребилда TD по commitment.
    // ─────────────────────────────────────────────────────────────────────────
    private fun tdRFromKey(commitment: String) = "td_rebuilt_from_$commitment"
    private fun tdRToKey(commitment: String)   = "td_rebuilt_to_$commitment"

    fun setTdRebuiltWindow(context: Context, commitment: String, fromH: Long, toH: Long) {
        // The window is saved only with a positive end; a negative start is clamped to 0, while
        // the start is not checked against the end.
        if (commitment.isBlank() || toH <= 0L) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putLong(tdRFromKey(commitment), fromH.coerceAtLeast(0L))
            .putLong(tdRToKey(commitment), toH)
            .apply()
    }

    fun getTdRebuiltWindow(context: Context, commitment: String): LongArray {
        if (commitment.isBlank()) return longArrayOf(0L, 0L)
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Index 0 is the start and index 1 is the end; both are 0 when no window has been saved.
        return longArrayOf(
            p.getLong(tdRFromKey(commitment), 0L),
            p.getLong(tdRToKey(commitment), 0L),
        )
    }

    /** Лежит ли блок h в сохранённом окне ребилда [from, to]? */
    fun isTdCoveredByScan(context: Context, commitment: String, h: Long): Boolean {
        // Heights of 0 or less are rejected, so the default window [0, 0] never covers any block.
        if (commitment.isBlank() || h <= 0L) return false
        val w = getTdRebuiltWindow(context, commitment)
        // The range is inclusive at both ends; a saved start above the end makes an empty range,
        // so the result is false.
        return h in w[0]..w[1]
    }

    /** Чистит все метаданные. */
    fun clearAll(context: Context) {
        // Removes every key, including the balance logic version, which then reads back as 0.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}

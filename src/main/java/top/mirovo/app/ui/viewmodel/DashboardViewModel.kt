/*
 * Drives a dashboard through two state flows: a vault summary in _state and a heartbeat block in
 * _hb. On creation it starts a vault load and subscribes to the heartbeat engine, and refresh
 * reloads both. A vault load runs a migration, reads the open record on IO through
 * VaultDataLoadAction, then hands that record's creation time, publish height and commitment to
 * loadVaultDetails. The sweep payout runner sets a running flag, runs sweepPayout on IO with key
 * holders it wipes afterwards, then publishes the phase and note and refreshes. Companion
 * functions turn HbUi into a progress bar and one readable line in the current language.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.EmergencyExitLogEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.HeartbeatEngine
import top.mirovo.security.payout.HeartbeatPrefs
import top.mirovo.security.payout.K2CloseEngine
import top.mirovo.security.payout.PayoutCalculator

/**
 * Dashboard screen state: vault summary, sweep payout runner and heartbeat block.
 */
class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    /* ── UI state ── */

    data class VaultState(
        val hasVault: Boolean = false,
        val moneroBalance: String = "0.0000",
        val vaultAddress: String = "---",
        val mode: String = "---",
        val modeInt: Int = 1,
        val chainVersion: Int = 14,
        val payoutTypeLabel: String = "---",
        val payoutTypeInt: Int = 1,
        val payoutPercent: Int = 0,
        val totalDeposited: String = "---",
        val totalClaimed: String = "---",
        val currentBalance: String = "---",
        val payoutCalculationXmr: String = "---",
        val termEnd: String = "---",
        val lockEnd: String = "---",
        val nextPayout: String = "---",
        val status: String = "---",
        val restoredClosedNotice: Boolean = false,
        val restoredSweepDoneNotice: Boolean = false,
        val sweepDonePayout: Boolean = false,
        val sweepPayoutAvailable: Boolean = false,
        val sweepPayoutRunning: Boolean = false,
        val sweepPayoutPhase: String = "",
        val sweepPayoutNote: String = "",
        val termExpired: Boolean = false,
        val termExpiredSince: String = "---",
        val f2NoPayouts: Boolean = false,
        val k2Closing: Boolean = false,
        val k2SweepTx: String = "",
        val network: String = "Monero stagenet",
        val blockHeight: String = "---",
        val networkOk: Boolean = true,
        val ownerPayout: String = "---",
        val heirsInfo: List<String> = emptyList(),
        val createdAt: String = "---",
        val payoutPeriodDays: String = "---",
        val remainingPayouts: String = "---",
        val isSyncing: Boolean = true,
        val balanceLoading: Boolean = false,
        val depositedLoading: Boolean = false,
        val balanceNote: String? = null,
        // true: balanceNote is neutral info rather than an error
        val balanceNoteInfo: Boolean = false,
        val createdAtLoading: Boolean = false,
        val errorMessage: String? = null,
        val chainName: String = "",
        val address: String = "",
        val strategy: String = "-",
        val autoClaiming: Boolean = false,
        val contractCollapsed: Boolean = false,
        val autoClaimStatus: String = "",
        val k1Revocable: Boolean = false
    )

    /**
     * Internal rather than private, so code elsewhere in the module can write it; screens collect
     * only the read-only state below.
     */
    internal val _state = MutableStateFlow(VaultState())
    val state: StateFlow<VaultState> = _state.asStateFlow()

    // Heartbeat block of the dashboard: engine + UI state
    private val hbEngine = HeartbeatEngine(application)
    /**
     * Written by loadHb and heartbeatPublishNow here, and by the HeartbeatStateCollector started
     * in init.
     */
    internal val _hb = MutableStateFlow(HbUi())
    val hb: StateFlow<HbUi> = _hb.asStateFlow()

    /**
     * The note follows the "OK:<n>" / "ERR:<code>" form that hbProgress and hbReadableText test by
     * prefix, and hbProgress compares mode only against "MANUAL".
     */
    data class HbUi(
        val mode: String = "AUTO",
        val lastHb: Int = 0,
        val journal: List<HbRow> = emptyList(),
        val suspended: Boolean = false,
        val reason: String = "",
        val busy: Boolean = false,
        val note: String = "",
        val noteIsError: Boolean = false
    )
    /**
     * The date is already formatted as dd.MM.yyyy by loadHb, so the UI shows it as is.
     */
    data class HbRow(val n: Int, val height: Long, val date: String)

    internal val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    /**
     * Kept so each loadVaultData call cancels the load still running, and only the latest load
     * writes state.
     */
    private var loadJob: Job? = null

    /**
     * The vault load starts before the heartbeat subscription; the collection runs in
     * viewModelScope and stops when the view model is cleared.
     */
    init {
        loadVaultData()
        // Observe heartbeat engine state; notes are "OK:<n>" / "ERR:<code>" as the details card reads them
        viewModelScope.launch { hbEngine.state.collect(HeartbeatStateCollector(this@DashboardViewModel)) }
    }

    /**
     * Read once at construction in the default time zone, so it does not change while the view
     * model lives.
     */
    val appYear: Int = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

    fun refresh() { loadVaultData(); loadHb() }

    /**
     * Checks up to three closed records whose term has ended and that have a published
     * Monero transaction. When K2CloseEngine reports "sweep_done" for one of them, the
     * record is re-opened and its sweep-done flag is stored.
     *
     * Returns true if a record was healed.
     */
    internal suspend fun b341ClosedHeal(): Boolean {
        // Without a database nothing can be healed, so the result is false.
        val db = SecureDatabase.getInstance() ?: return false
        // The same preferences file holds the sweep-done flags that closeAfterPayoutB339 removes.
        val setupPrefs = getApplication<Application>().getSharedPreferences("pv_setup_phase", Context.MODE_PRIVATE)
        // Throttle: at most one check per 45 s.
        val now = System.currentTimeMillis()
        // A failed read counts as 0, so the next call runs the check.
        val lastCheck = try { setupPrefs.getLong("b341_closedheal_last", 0L) } catch (e: Exception) { 0L }
        // Example: last check at 100_000 ms and now 130_000 ms gives 30_000 < 45_000, so the call
        // returns false at once.
        if (now - lastCheck < 45_000L) return false
        // The time is saved before the scan, so a scan that finds nothing or fails still blocks
        // the next 45 s.
        try { setupPrefs.edit().putLong("b341_closedheal_last", now).apply() } catch (e: Exception) {}
        val dao = db.vaultRecordDao()
        // A failing query is treated like having no closed records.
        val records = try { dao.getAllClosed() } catch (e: Exception) { emptyList() }
        if (records.isEmpty()) return false
        val nowSec = now / 1000L
        var closed = false
        // At most three records are scanned, and the closed flag ends the loop after the first
        // heal.
        for (record in records.take(3)) {
            if (closed) break
            // termEnd is in seconds like nowSec. Example: termEnd 1000 and nowSec 999 means the
            // term is still running, so the record is skipped.
            if (record.termEnd <= 0 || record.termEnd > nowSec) continue
            // Only records with a published transaction and a positive height can be evaluated.
            if (record.moneroPubTxid.isBlank() || record.moneroPubHeight <= 0) continue
            try {
                // Missing keys end the whole function with false, not just this record, because
                // every record would need the same keys.
                val keys = KeyRetriever(getApplication<Application>()).retrieveEncryptedKeys() ?: run {
                    PvLog.log("DASH", "b341 closed-heal: ключи сессии недоступны — пропуск")
                    return false
                }
                val (k1, k2) = keys
                // k2 is wiped as soon as the seed exists; k1 is kept because
                // K2CloseEngine.evaluate needs it.
                val seed = ByteArray(32); PvKeySchemeV2.vaultKey(k1, k2, seed); k2.fill(0)
                val spendKey = ByteArray(32)
                // Spend and view keys both come from the same seed, which is zeroized once both
                // are derived.
                NativeBridge.pvMoneroDeriveSpendKey(seed, spendKey)
                val viewKey = ByteArray(32)
                NativeBridge.pvMoneroDeriveViewKey(seed, viewKey)
                MemoryGuard.zeroize(seed)
                // The native call returns the number of address bytes written; a value of 0 or
                // less means no address was derived.
                val addrBuf = ByteArray(100)
                val ln = NativeBridge.pvMoneroAddressFromKeys(spendKey, viewKey, addrBuf)
                if (ln > 0) {
                    val addr = String(addrBuf, 0, ln, Charsets.UTF_8)
                    val eval = K2CloseEngine.evaluate(getApplication<Application>(), record, k1, spendKey, viewKey, addr)
                    PvLog.log("DASH", "b341 closed-heal: ${record.commitment.take(12)}… статус=${eval.status}" +
                            " (unlock=${eval.periodTotal}, transit=${eval.transitTotal}, paid=${eval.paidPiconero}, N=${eval.scheduledHeight})")
                    // Any status other than sweep_done leaves the record as it is.
                    if (eval.status == "sweep_done") {
                        // upsert with the copy overwrites the stored record, so only isClosed
                        // changes.
                        val healed = record.copy(isClosed = false)
                        dao.upsert(healed)
                        // This per-commitment flag stays set until closeAfterPayoutB339 removes
                        // it.
                        setupPrefs.edit().putBoolean("b339_sweepdone_${record.commitment}", true).apply()
                        closed = true
                    }
                } else {
                    PvLog.log("DASH", "b341 closed-heal: адрес не выведен — пропуск")
                }
                // Keys and the address buffer are wiped after each record, whether or not it
                // healed.
                MemoryGuard.zeroize(addrBuf)
                MemoryGuard.zeroize(spendKey)
                MemoryGuard.zeroize(viewKey)
                k1.fill(0)
            } catch (e: Exception) {
                // An error on one record is logged, and the loop goes on to the next record.
                PvLog.log("DASH-ERR", "b341 closed-heal: ${e.message ?: "?"}")
            }
        }
        return closed
    }

    /**
     * Runs the final payout and close for the open vault from the dashboard.
     * With [checkOnly] only the final close is performed, no payout transaction is built.
     */
    fun runSweepPayout(checkOnly: Boolean = false) {
        // Both the check and the set run on the main thread, so a second tap while a run is active
        // does nothing.
        if (_state.value.sweepPayoutRunning) return
        _state.value = _state.value.copy(
            sweepPayoutRunning = true,
            sweepPayoutPhase = "",
            sweepPayoutNote = ""
        )
        viewModelScope.launch {
            // The key holders live outside sweepPayout so the finally block can wipe whatever was
            // filled before an error was thrown.
            val holds = List(5) { Ref.ObjectRef<ByteArray?>() }
            // sweepPayout returns its outcome through these two holders; a null phase later
            // becomes "error".
            val phaseRef = Ref.ObjectRef<String?>()
            val noteRef = Ref.ObjectRef<String?>()
            // It starts as "error", so any path that gets no phase from sweepPayout reports an error.
            var phase = "error"
            var note = ""
            try {
                withContext(Dispatchers.IO) {
                    // The holders go in positionally, in the order sweepPayout declares its key
                    // parameters.
                    sweepPayout(checkOnly, holds[0], holds[1], holds[2], holds[3], holds[4], phaseRef, noteRef)
                }
                phase = phaseRef.element ?: "error"
                note = noteRef.element ?: ""
            } catch (e: Exception) {
                phase = "error"
                note = e.message ?: "?"
                PvLog.log("DASH-ERR", "b339 (B): payout failed: ${e.message ?: "?"}")
            } finally {
                // Each holder is zero-filled and cleared, whether sweepPayout returned or threw.
                holds.forEach { it.element?.fill(0); it.element = null }
            }
            // This runs back on the view model's main dispatcher, after the IO work and the wipe.
            _state.value = _state.value.copy(
                sweepPayoutRunning = false,
                sweepPayoutPhase = phase,
                sweepPayoutNote = note
            )
            // Reloads vault and heartbeat data so a close or payout shows up right away.
            refresh()
        }
    }

    /** Marks the record closed after the final payout, logs the close and clears the stored keys. */
    internal suspend fun closeAfterPayoutB339(db: SecureDatabase, record: VaultRecordEntity, txHash: String?) {
        // The record is closed first; the log, preference and key steps after it swallow their own
        // failures, so none of them can undo the close.
        db.vaultRecordDao().upsert(record.copy(isClosed = true))
        try {
            // The details string embeds the record's vaultMode as a JSON number; txHash may be
            // null.
            db.emergencyExitLogDao().insert(
                EmergencyExitLogEntity(
                    0L, record.commitment, 5, "final_payout_close", System.currentTimeMillis(),
                    "{\"mode\":\"dashboard_sweep_payout\",\"vm\":${record.vaultMode}}", txHash
                )
            )
        } catch (e: Exception) {}
        try {
            // Drops the sweep-done flag for this commitment and sets the restored-closed flag in a
            // single edit.
            getApplication<Application>().getSharedPreferences("pv_setup_phase", Context.MODE_PRIVATE).edit()
                .remove("b339_sweepdone_${record.commitment}")
                .putBoolean("b206_restored_closed", true)
                .apply()
        } catch (e: Exception) {}
        VaultMetaPrefs.clearK2SweepTx(getApplication<Application>(), record.commitment)
        // Stored keys are cleared last, once the record is already marked closed.
        try { KeyRetriever(getApplication<Application>()).clearStoredKeys() } catch (e: Exception) {}
    }

    /** Planned payout amount for the next payout window, or null when there is none.
     *  Evaluates the claim with current = max(current, nextPayout). */
    internal fun plannedPayoutSize(s: PayoutCalculator.ScheduleInput): Long? {
        // Any schedule value of 0 or less means there is no payout to plan.
        if (s.payoutInterval <= 0L || s.termEnd <= 0L || s.nextPayout <= 0L) return null
        // Example: current 900, nextPayout 1000, termEnd 2000 evaluates the claim at 1000; with
        // nextPayout 2100 the next line returns null.
        val nowEffective = maxOf(s.current, s.nextPayout)
        if (nowEffective >= s.termEnd) return null
        val virtualInput = s.copy(current = nowEffective)
        val res = PayoutCalculator.calculateClaim(virtualInput)
        if (!res.canClaim || res.amount <= 0L) return null
        return res.amount
    }

    /** Loads heartbeat mode, journal and suspension state */
    fun loadHb() {
        viewModelScope.launch {
            // Both an error and a missing open commitment leave the heartbeat state unchanged.
            val cmt = try {
                withContext(Dispatchers.IO) { loadOpenCommitment() }
            } catch (e: Exception) { null } ?: return@launch
            try {
                val ctx = getApplication<Application>()
                // dateSec is in seconds
                val entries = HeartbeatPrefs.entries(ctx, cmt).map {
                    // dateSec is turned into milliseconds for Date, and each row gets its own
                    // formatter.
                    HbRow(it.n, it.height, SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(it.dateSec * 1000L)))
                }
                // lastHb takes n from the first journal entry, or 0 when the journal is empty.
                _hb.value = _hb.value.copy(
                    mode = HeartbeatPrefs.mode(ctx, cmt),
                    lastHb = entries.firstOrNull()?.n ?: 0,
                    journal = entries,
                    suspended = HeartbeatPrefs.isSuspended(ctx, cmt),
                    reason = HeartbeatPrefs.suspendReason(ctx, cmt)
                )
            } catch (e: Exception) {}
        }
    }

    /** Manual publish trigger */
    fun heartbeatPublishNow() {
        // busy is set here but not cleared here, so a second press is ignored until something else
        // resets it.
        if (_hb.value.busy) return
        _hb.value = _hb.value.copy(busy = true, note = "")
        viewModelScope.launch { hbEngine.publishNow() }
    }

    /**
     * Another name for heartbeatPublishNow.
     */
    fun manualHeartbeat() = heartbeatPublishNow()

    /** Resume from suspension */
    fun heartbeatResumeAuto() {
        // The heartbeat block is reloaded even when resuming fails.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { resumeAutoFromOpenRecord() }
            } catch (e: Exception) {}
            loadHb()
        }
    }

    private fun loadVaultData() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                try {
                    // The migration is skipped without a database, and its failures never stop the
                    // load.
                    SecureDatabase.getInstance()?.let {
                        PasRuntimeMigrator
                            .migrateAll(getApplication<Application>(), it.heirDao(), it.vaultRecordDao())
                    }
                } catch (e: Exception) { /* non-fatal */ }

                // Filled by the record read on IO, then used for the details read
                var createdAtTs = 0L
                var commitment = ""
                var pubHeight = 0L

                withContext(Dispatchers.IO) {
                    // These refs are out-parameters that VaultDataLoadAction fills while it reads
                    // the record; their values are copied into the locals below.
                    val cmt = Ref.ObjectRef<String?>(); val pubH = Ref.LongRef(); val cAt = Ref.LongRef()
                    VaultDataLoadAction(this@DashboardViewModel, Ref.BooleanRef(), pubH, cmt, cAt, Ref.ObjectRef())(this)
                    createdAtTs = cAt.element; commitment = cmt.element ?: ""; pubHeight = pubH.element
                }

                withContext(Dispatchers.IO) {
                    loadVaultDetails(
                        createdAtTs = createdAtTs,
                        pubHeight = pubHeight,
                        commitment = commitment,
                        fallbackScheduleHashes = null,
                        remoteAvailable = true
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not shown as an error.
                throw e
            } catch (e: Exception) {
                // A fresh VaultState replaces everything, so fields loaded earlier fall back to
                // their defaults.
                _state.value = VaultState(hasVault = false, networkOk = false, isSyncing = false, errorMessage = "Error: ${e.message}")
            }
        }
    }

    data class HbProgress(val progress: Float, val breathing: Boolean, val hint: String)

    companion object {
        /**
         * The language is looked up on every call, so the text follows a language change without
         * recreating anything.
         */
        private fun str() = Strings.forLang(LocaleProvider.getLangSync())

        /** Heartbeat bar: full after a heartbeat, pulsing while one runs; the hint tells the mode or pause. */
        fun hbProgress(hb: HbUi): HbProgress {
            val s = str()
            // The order of cases decides the result. Busy and suspended gives 0.5, and an "ERR:"
            // note gives 0 even if lastHb > 0.
            val progress = when { hb.busy -> 0.5f; hb.suspended || hb.note.startsWith("ERR:") -> 0f; hb.lastHb > 0 || hb.note.startsWith("OK:") -> 1f; else -> 0f }
            // A pause wins over the mode, and any mode other than "MANUAL" shows the auto text.
            val hint = if (hb.suspended) String.format(s.hbSuspended, hb.reason) else if (hb.mode == "MANUAL") s.hbModeManual else s.hbModeAuto
            return HbProgress(progress, hb.busy, hint)
        }

        /** One line from the note "OK:<n>" / "ERR:<code>" (HeartbeatStateCollector), else the last heartbeat. */
        fun hbReadableText(hb: HbUi): String {
            val s = str()
            return when {
                hb.busy -> s.hbRunning
                // "OK:7" shows 7, while a note such as "OK:x" shows 0.
                hb.note.startsWith("OK:") -> String.format(s.hbDone, hb.note.removePrefix("OK:").toIntOrNull() ?: 0)
                hb.note.startsWith("ERR:") -> String.format(s.hbErr, hb.note.removePrefix("ERR:"))
                hb.lastHb > 0 -> String.format(s.hbLastHb, hb.lastHb)
                else -> s.hbNoHbYet
            }
        }
    }
}

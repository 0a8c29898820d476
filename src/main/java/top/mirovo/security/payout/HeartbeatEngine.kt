/*
 * Republishes the open vault's existing configuration envelope as one or more Monero transactions,
 * chained to its previous publication. publishNow serializes calls with a non-blocking mutex and
 * turns the result of run into a State on the flow. run checks the session, the vault, the mode
 * and the budget, then rebuilds the vault keys and decrypts the last envelope. It refreshes the
 * heartbeat settings and builds, budgets and relays each chunk in order through buildPart. A
 * single-chunk result is verified before the journal entry is written. Failures travel as Fail
 * codes, and AUTO-mode stops persist as a HeartbeatPrefs suspension.
 */
package top.mirovo.security.payout

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.SigningGate
import top.mirovo.security.SigningGateException
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.fee.FeeCalculator
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroRpcClient
import top.mirovo.security.session.SessionManager

/**
 * Heartbeat: повторная публикация конверта конфигурации открытого хранилища (тот же cfg,
 * цепочка к прежней публикации), куски по [FeeCalculator.MAX_ENVELOPE_PER_TX_BYTES], через SigningGate.
 * AUTO-режим: приостановка и бюджет 12 месяцев ([HeartbeatPrefs]); MANUAL — без бюджета.
 */
class HeartbeatEngine(private val app: Application) {

    /**
     * Ok carries the counter from HeartbeatPrefs, Suspended a stored or new suspension reason, and
     * Failed a Fail code.
     */
    sealed class State {
        object Idle : State()
        object Running : State()
        data class Ok(val n: Int) : State()
        data class Suspended(val reason: String) : State()
        data class Failed(val code: String) : State()
    }

    /**
     * Used for control flow inside run and buildPart; publishNow logs its code and turns it into
     * State.Failed.
     */
    private class Fail(val code: String) : Exception(code)

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    private val busy = Mutex()

    suspend fun publishNow() {
        /**
         * A call made while another publication runs returns at once and leaves the state to that
         * run.
         */
        if (!busy.tryLock()) return
        try {
            _state.value = State.Running
            _state.value = withContext(Dispatchers.IO) {
                try { run() } catch (f: Fail) {
                    PvLog.log("HB", "heartbeat: ${f.code}"); State.Failed(f.code)
                }
            }
        } finally { busy.unlock() }
    }

    private suspend fun run(): State {
        if (!SessionManager.isUnlocked()) throw Fail("LOCKED")
        val db = SecureDatabase.getInstance() ?: throw Fail("DB_CLOSED")
        // Only the first open record is used. A DAO exception and an empty list map to different
        // codes.
        val rec = try { db.vaultRecordDao().getAllOpen().firstOrNull() } catch (_: Exception) { throw Fail("DB_CLOSED") }
            ?: throw Fail("NO_VAULT")
        val c = rec.commitment
        if (rec.moneroPubTxid.isBlank() || rec.moneroPubHeight <= 0L) throw Fail("NO_PUBLICATION")
        val auto = HeartbeatPrefs.mode(app, c) == "AUTO"
        // A stored suspension blocks only AUTO runs; a MANUAL run proceeds.
        if (auto && HeartbeatPrefs.isSuspended(app, c)) return State.Suspended(HeartbeatPrefs.suspendReason(app, c))
        // Persists the reason, so later AUTO calls stop at the check above until it is cleared.
        fun pause(reason: String): State { HeartbeatPrefs.setSuspended(app, c, reason); return State.Suspended(reason) }
        if (auto && HeartbeatPrefs.rolling12mAutoSpend(app, c) >= HeartbeatPrefs.BUDGET_YEAR_PICONERO) return pause("BUDGET_12M")

        val (k1, k2) = KeyRetriever(app).retrieveEncryptedKeys() ?: throw Fail("KEYS_UNAVAILABLE")
        val seed = ByteArray(32); PvKeySchemeV2.vaultKey(k1, k2, seed)
        // The raw configK2 output is zero-filled once canonicalK2 has produced the key that both
        // decrypts the old envelope and builds the new one.
        val cfgK2 = PvKeySchemeV2.configK2(k1, k2).let { MoneroConfigPublisher.canonicalK2(it).also { _ -> it.fill(0) } }
        MemoryGuard.zeroize(k1); MemoryGuard.zeroize(k2)
        val spend = ByteArray(32); val view = ByteArray(32)
        try {
            NativeBridge.pvMoneroDeriveSpendKey(seed, spend)
            NativeBridge.pvMoneroDeriveViewKey(seed, view)
            val ab = ByteArray(100)
            val an = NativeBridge.pvMoneroAddressFromKeys(spend, view, ab)
            if (an <= 0) throw Fail("KEYS_UNAVAILABLE")
            val net = MoneroConfigPublisher.netCodeFromAddress(String(ab, 0, an, Charsets.UTF_8)) ?: return pause("NET_UNKNOWN")
            val daemon = MoneroConfigPublisher.daemonForNet(net) ?: return pause("NO_NODE_NET")
            // The tip is read only to be recorded in the journal at the end.
            val tip = try { MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl(daemon), emptyList()).getTopBlockHeight() }
                catch (_: Exception) { throw Fail("NO_NET") }

            // Текущий cfg — из прежней публикации.
            val old = try { HeirPayoutService.fetchEnvelopeByTxid(rec.moneroPubTxid) } catch (_: Exception) { throw Fail("SCAN_FAILED") }
                ?: throw Fail("SCAN_NOT_FOUND")
            // This is a var because the heartbeat settings may be rewritten below, and the
            // post-check compares against the final text.
            var cfgJson = decrypt(old, seed, cfgK2) ?: throw Fail("SCAN_NOT_DECRYPTED")
            try {
                val o = JSONObject(cfgJson)
                // Only an existing heartbeat object gets the current mode and years. A config
                // without one, or text that does not parse, is republished as decrypted.
                o.optJSONObject("heartbeat")?.let {
                    it.put("mode", HeartbeatPrefs.mode(app, c)); it.put("years", HeartbeatPrefs.years(app, c))
                    cfgJson = o.toString()
                }
            } catch (_: Exception) {}
            // Converts the previous txid's hex into bytes two characters at a time, e.g. "a1ff" →
            // [0xA1, 0xFF]. Pairs that are not hex are dropped.
            val prevHash = rec.moneroPubTxid.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
            val env = try { MoneroConfigPublisher.buildEnvelope(seed, cfgK2, cfgJson, prevHash, rec.moneroPubHeight) }
                catch (_: Exception) { throw Fail("BUILD_FAILED") }

            val parts = env.toList().chunked(FeeCalculator.MAX_ENVELOPE_PER_TX_BYTES).map { it.toByteArray() }
            try { SigningGate.ensure(app, "HEARTBEAT") } catch (_: SigningGateException) { throw Fail("GATE_BLOCKED") }
            val scanFrom = VaultMetaPrefs.scanFloor(app, c, rec.moneroPubHeight, null)
            var feeTotal = 0L; var lastTxid = ""
            for ((i, part) in parts.withIndex()) {
                // Only parts after the first wait for locked outputs. A locked first part fails at
                // once with OUTPUTS_LOCKED.
                val b = buildPart(daemon, spend, view, part, net, scanFrom, waitLocked = i > 0)
                // Counts the fees of parts already relayed in this run. A multi-part heartbeat
                // therefore stops before the part that would cross the yearly cap, with the
                // earlier parts already sent.
                if (auto && HeartbeatPrefs.rolling12mAutoSpend(app, c) + feeTotal + b.feeAtomic > HeartbeatPrefs.BUDGET_YEAR_PICONERO) {
                    HeartbeatPrefs.setSuspended(app, c, "BUDGET_TX_FEE"); throw Fail("BUDGET_TX_FEE")
                }
                // lastTxid ends as the final part's txid, which the post-check fetches.
                lastTxid = try { MoneroConfigPublisher.publishRelay(daemon, b.txHex, net) } catch (e: MoneroConfigPublisher.PublishException) {
                    throw Fail(if (isNet(e)) "NO_NET" else "RELAY_REJECTED")
                }
                feeTotal += b.feeAtomic
                PvLog.log("HB", "heartbeat часть ${i + 1}/${parts.size}: tx=${lastTxid.take(12)}…, fee=${b.feeAtomic}")
            }
            // Пост-проверка: опубликованный конверт читается и открывается в тот же cfg.
            if (parts.size == 1) {
                var seen: ByteArray? = null
                // Makes up to three fetches, sleeping 5 s after each miss.
                for (a in 1..3) { seen = HeirPayoutService.fetchEnvelopeByTxid(lastTxid); if (seen != null) break; delay(5000L) }
                // Only a single-part envelope is checked, and it must decrypt to exactly the
                // cfgJson that was sent.
                if (seen == null || decrypt(seen, seed, cfgK2) != cfgJson) throw Fail("POST_VERIFY_MISMATCH")
            }
            // Records the tip read earlier and the sum of all part fees, flagged manual when the
            // mode is not AUTO.
            HeartbeatPrefs.appendJournal(app, c, tip, feeTotal, manual = !auto)
            return State.Ok(HeartbeatPrefs.counter(app, c))
        } finally {
            // Runs on every exit from the try, including Fail throws and the early pause returns.
            MemoryGuard.zeroize(seed); MemoryGuard.zeroize(cfgK2); MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view)
        }
    }

    /** Сборка TX части; следующая часть ждёт разблокировки сдачи предыдущей (до PART_WAIT_MS). */
    private suspend fun buildPart(daemon: String, spend: ByteArray, view: ByteArray, part: ByteArray, net: Int, scanFrom: Long, waitLocked: Boolean): MoneroConfigPublisher.BuildResult {
        // With 40 minutes and 30 s between tries, a locked part is retried about 80 times before
        // PART_TIMEOUT.
        val until = System.currentTimeMillis() + PART_WAIT_MS
        while (true) {
            try {
                return MoneroConfigPublisher.publishBuildKeys(daemon, spend, view, part, net = net, scanFrom = scanFrom)
            } catch (e: Exception) {
                // Locked outputs are recognised only by "lock" in the message. The network test
                // runs first, so it wins even if the message also says lock.
                val locked = (e.message ?: "").contains("lock", ignoreCase = true)
                if (isNet(e)) throw Fail("NO_NET")
                if (!locked) throw Fail("BUILD_FAILED")
                if (!waitLocked) throw Fail("OUTPUTS_LOCKED")
                if (System.currentTimeMillis() > until) throw Fail("PART_TIMEOUT")
                delay(30_000L)
            }
        }
    }

    private fun isNet(e: Exception) =
        (e is MoneroConfigPublisher.PublishException && e.kind == "network") || HeirPayoutService.isNetworkError(e.message)

    /**
     * A native throw becomes -1, and any count of zero or less gives null; output is capped by the
     * 8192-byte buffer.
     */
    private fun decrypt(env: ByteArray, seed: ByteArray, k2c: ByteArray): String? {
        val out = ByteArray(8192)
        val n = try { NativeBridge.pvMcfgEnvelopeDecryptRaw(env, seed, k2c, out) } catch (_: Exception) { -1 }
        return if (n > 0) String(out, 0, n, Charsets.UTF_8) else null
    }

    private companion object { const val PART_WAIT_MS = 40 * 60_000L }
}

/*
 * Drives the setup wizard: steps, inputs, keys and errors live in state flows that SetupScreen
 * collects, and each action updates them and moves the step. A new vault passes PARAMS, HEIRS,
 * KIT_V2 (keys from a fresh mnemonic), DEPOSIT (funds polled) and publish. Publish sends the
 * config envelope with the fee, stores the keys and persists the record through
 * restoreSessionAfterSetup, which the restores also use. Every step change feeds three collectors
 * started in init, and drafts live in two SharedPreferences files for resumeDraft. createPin ends
 * setup and clears the draft.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.print.KitPrinter
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.SetupMnemonicStore
import top.mirovo.security.VaultConfig
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.VaultParameters
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.HeirEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.fee.AdminFeePayer
import top.mirovo.security.fee.AdminWallet
import top.mirovo.security.fee.FeeCalculator
import top.mirovo.security.heir.HeirCrypto
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroRpcClient
import top.mirovo.security.monero.PvAccessCanon
import top.mirovo.security.monero.VaultBalanceScanner
import top.mirovo.security.payout.HeartbeatPrefs
import top.mirovo.security.session.SessionManager
import top.mirovo.security.session.SetupWatchService

/** Setup of a new vault, restore and the owner PIN. */
class SetupViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Order matters: resumeDraft compares steps with >=, so KIT_V2 and every later constant count
     * as past the heirs step.
     */
    enum class SetupStep { START, PARAMS, HEIRS, KIT_V2, DEPOSIT, RESTORE, RESTORE_K3, RESTORE_CLOSED, CREATE_PIN, DONE }

    /** One heir as typed in the heirs step (share in percent). */
    data class HeirInput(val name: String = "", val address: String = "", val share: Int = 100)

    /**
     * The underscored flows are exposed read-only, while params, heirs and the other public flows
     * below are written directly by the screen or the restore code.
     */
    internal val _step = MutableStateFlow(SetupStep.START); val step: StateFlow<SetupStep> = _step
    internal val _k3Hex = MutableStateFlow(""); val k3Hex: StateFlow<String> = _k3Hex
    internal val _vaultMode = MutableStateFlow(1)
    internal val _mnemonic = MutableStateFlow(""); val mnemonic: StateFlow<String> = _mnemonic
    internal val _recoveryStatus = MutableStateFlow(""); val recoveryStatus: StateFlow<String> = _recoveryStatus
    internal val _recoveryProgress = MutableStateFlow(0); val recoveryProgress: StateFlow<Int> = _recoveryProgress
    internal val _recoveryK1Text = MutableStateFlow("")
    internal val _recoveryK2Text = MutableStateFlow("")
    internal val _recoveryHeightText = MutableStateFlow("")
    internal val _recoveryReverse = MutableStateFlow(false)
    internal val _restoreFromBC = MutableStateFlow(false)
    internal val _restoreClosedTermEnd = MutableStateFlow(0L); val restoreClosedTermEnd: StateFlow<Long> = _restoreClosedTermEnd
    /**
     * Default draft: a one-year term, one lock day and a 100 percent payout.
     */
    val params = MutableStateFlow(VaultParameters(termYears = 1, lockDays = 1, payoutPercent = 100))
    /**
     * Starts with one heir at share 100, which on its own passes the sum check in toKit.
     */
    val heirs = MutableStateFlow(listOf(HeirInput()))
    val k2Hex = MutableStateFlow("")
    val vaultAddress = MutableStateFlow("")
    val funds = MutableStateFlow<MoneroConfigPublisher.FundsStatus?>(null)
    val closedBalanceState = MutableStateFlow<VaultBalanceScanner.VaultBalance?>(null)
    val error = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    /**
     * Key material kept in memory between steps; seed64, k2Bytes and v2K3Bytes are zeroed in
     * onCleared.
     */
    internal var v2K3Bytes: ByteArray? = null
    internal var k2Bytes: ByteArray? = null
    internal var recoverySeed: ByteArray? = null
    internal var restoredConfig: VaultConfig? = null
    /**
     * Publication data that restoreSessionAfterSetup writes into the vault record.
     */
    internal var restoredPubTxid = ""
    internal var restoredPubHeight = 0L
    internal var restoredCreatedAt = 0L
    internal var restoredPartial = false
    internal var pendingRestoreSeed32: ByteArray? = null
    internal var pendingRestoreK2eff: ByteArray? = null
    /**
     * Chain height taken when the keys are made. It is the scan start for deposit tracking and for
     * publication, and it is saved in the draft.
     */
    internal var depositTrackScanFrom = 0L
    internal val keyRetriever = KeyRetriever(application)
    /**
     * Splits K1 text on any run of whitespace, commas or semicolons.
     */
    val K1_WORD_SPLIT = Regex("[\\s,;]+")
    private var seed64: ByteArray? = null
    /**
     * Holds DEFAULT_LANG until the coroutine in init reads the current language, so an early str()
     * returns the default bundle.
     */
    private var lang = LocaleProvider.DEFAULT_LANG

    init {
        viewModelScope.launch { lang = LocaleProvider.getLang() }
        // Each step change is passed to these collectors for as long as the view model scope
        // lives.
        viewModelScope.launch { step.collect(DraftSaveCollector(this@SetupViewModel)) }
        viewModelScope.launch { step.collect(KitHoldCollector) }
        viewModelScope.launch { step.collect(K3SlotCollector(this@SetupViewModel)) }
    }

    fun str(): Strings.Bundle = Strings.forLang(lang)
    private fun app(): Context = getApplication<Application>()
    /**
     * Clears the error first so a message from the previous step does not remain.
     */
    fun go(s: SetupStep) { error.value = null; _step.value = s }
    fun setRecoveryInput(k1: String, k2: String, height: String, reverse: Boolean) {
        _recoveryK1Text.value = k1; _recoveryK2Text.value = k2; _recoveryHeightText.value = height; _recoveryReverse.value = reverse
    }

    // ---------------------------------------------------------------- new vault
    /** K1 (a fresh 12-word BIP39 mnemonic), its seed, K2 and K3 as the kit shows them. */
    fun generateKeys() {
        // The word list is loaded through NativeBridge's class loader, with blank lines dropped; a
        // missing resource throws.
        val words = NativeBridge::class.java.classLoader!!.getResourceAsStream("en-mnemonic-word-list.txt")!!
            .bufferedReader().use { r -> r.readLines().map { it.trim() }.filter { it.isNotEmpty() } }
        // 16 random bytes give 128 bits of entropy; the first SHA-256 byte is appended, and only
        // its top 4 bits survive take(132).
        val ent = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // OR-ing the byte with 0x100 and then taking substring(1) gives eight zero-padded bits, so
        // 5 becomes 00000101.
        val bits = (ent + java.security.MessageDigest.getInstance("SHA-256").digest(ent)[0])
            .joinToString("") { Integer.toBinaryString(0x100 or (it.toInt() and 0xff)).substring(1) }.take(132)
        // The 132 bits split into 12 groups of 11 bits, each an index from 0 to 2047 into the word
        // list.
        deriveKeys(bits.chunked(11).joinToString(" ") { words[it.toInt(2)] })
        // The mnemonic is stored so resumeDraft can rebuild the same keys after a restart.
        SetupMnemonicStore.save(app(), _mnemonic.value)
    }

    private fun deriveKeys(m: String) {
        val seed = ByteArray(64)
        // The native call returns 0 on success; any other value throws IllegalStateException.
        check(NativeBridge.pvBip39ToSeed(m.toByteArray(), seed) == 0)
        val s32 = MoneroConfigPublisher.canonicalSeed32(seed)
        // The previous seed is zeroed before it is replaced, so a second call does not leave it in
        // memory.
        seed64?.fill(0); seed64 = seed
        k2Bytes?.fill(0); k2Bytes = PvAccessCanon.deriveCanonK2(s32).first
        // A copy is kept, because s32 is zeroed at the end of this method.
        v2K3Bytes = s32.copyOf()
        _k3Hex.value = HeirCrypto.toHex(s32); k2Hex.value = HeirCrypto.toHex(k2Bytes!!)
        vaultAddress.value = vaultKeys(s32).third
        _mnemonic.value = m
        s32.fill(0)
    }

    /**
     * Returns new spend and view key arrays that the caller owns and must zero. The address length
     * comes from the native call, which fills the 100-byte buffer.
     */
    private fun vaultKeys(s32: ByteArray): Triple<ByteArray, ByteArray, String> {
        val sp = ByteArray(32); val vw = ByteArray(32); val a = ByteArray(100)
        NativeBridge.pvMoneroDeriveSpendKey(s32, sp); NativeBridge.pvMoneroDeriveViewKey(s32, vw)
        return Triple(sp, vw, String(a, 0, NativeBridge.pvMoneroAddressFromKeys(sp, vw, a)))
    }

    /** From the heirs step: checks shares, makes the keys and opens the kit. */
    fun toKit() {
        val h = heirs.value
        // Input rules: a payout address is set, every heir has a name and an address of at least
        // 90 characters, and the shares sum to exactly 100. So 60 and 40 pass, while 60 and 30
        // fail.
        if (params.value.payoutAddress.isBlank() || h.any { it.name.isBlank() || it.address.length < 90 } || h.sumOf { it.share } != 100) {
            error.value = str().setupErrInput; return
        }
        viewModelScope.launch {
            // A failed height read stores 0.
            depositTrackScanFrom = runCatching { rpc().getTopBlockHeight() }.getOrDefault(0L)
            // Keys are made only once, so going back from the kit to the heirs keeps the same
            // mnemonic.
            if (_mnemonic.value.isBlank()) generateKeys()
            go(SetupStep.KIT_V2)
        }
    }

    /** Prints the kit from the Activity. */
    fun printKit(activity: Context) {
        val s = str()
        KitPrinter.print(activity, s.setupKitTitle, s.setupKitWarning, listOf(
            "K1" to _mnemonic.value, "K2" to k2Hex.value, "K3" to _k3Hex.value, s.setupVaultAddress to vaultAddress.value),
            vaultAddress.value)
    }

    /** Leaves the kit for the deposit step; the watch service follows incoming funds. */
    fun toDeposit() {
        // The step changes first, then the watch service starts and the first funds read runs.
        go(SetupStep.DEPOSIT)
        SetupWatchService.start(app())
        refreshFunds()
    }

    fun refreshFunds() {
        // Without a seed there is nothing to scan, so the call does nothing.
        val s32 = MoneroConfigPublisher.canonicalSeed32(seed64 ?: return)
        val (sp, vw, _) = vaultKeys(s32); s32.fill(0)
        viewModelScope.launch {
            // Tries the daemon path first. When that yields null, it tries the server path on the
            // IO dispatcher, and a failure there leaves funds null.
            funds.value = fundsStatusPrimary(sp, vw, MoneroConfigPublisher.DEFAULT_DAEMON, this@SetupViewModel)
                ?: runCatching { withContext(Dispatchers.IO) { fundsViaServer(this@SetupViewModel, sp, vw) } }.getOrNull()
            MemoryGuard.zeroize(sp); MemoryGuard.zeroize(vw)
        }
    }

    internal fun fetchFundsViaServer(vaultKey: ByteArray, viewKey: ByteArray): MoneroConfigPublisher.FundsStatus =
        MoneroConfigPublisher.fundsStatusViaServer(vaultKey, viewKey, depositTrackScanFrom, 0L)

    /**
     * Keeps the current funds if any. Only when there are none does it return an all-zero status,
     * logging the server detail if the txid was not found.
     */
    internal suspend fun fetchFundsByTxid(txid: String): MoneroConfigPublisher.FundsStatus = withContext(Dispatchers.IO) {
        val v = MoneroConfigPublisher.txCheckViaServer(txid)
        funds.value ?: MoneroConfigPublisher.FundsStatus(0, 0, 0, 0, emptyList()).also { if (!v.found) PvLog.log("TRACK", v.detail) }
    }

    /**
     * Uses an approximate calendar of 365-day years and 30-day months; sec(1, 0, 1, 0) is 31536000
     * + 86400 = 31622400.
     */
    private fun sec(y: Int, m: Int, d: Int, h: Int) = y * 365L * 86400 + m * 30L * 86400 + d * 86400L + h * 3600L

    /** Publication: the fee check first; never published without the fee. */
    fun publish() {
        val ctx = app(); val s = str()
        viewModelScope.launch {
            busy.value = true; error.value = null
            try {
                // Publication stops with the refusal text unless the admin wallet check passes.
                if (!withContext(Dispatchers.IO) { AdminWallet.verifyIntegrity(ctx) }) throw Exception(s.setupFeeRefused)
                val p = params.value
                val feeUsd = FeeCalculator.calculateTotalFeeUsd(p.termYears, p.termMonths, p.termDays, p.termHours,
                    p.lockYears, p.lockMonths, p.lockDays, p.lockHours, p.payoutYears, p.payoutMonths, p.payoutDays, p.payoutHours)
                val rate = FeeCalculator.getXmrUsdRate()
                // The fee in piconero comes from the USD fee for the three periods and the current
                // XMR rate; it goes to the build step with the admin address.
                val feePico = FeeCalculator.feeUsdToXmrPiconero(feeUsd, rate)
                val now = System.currentTimeMillis() / 1000
                val term = sec(p.termYears, p.termMonths, p.termDays, p.termHours)
                val lock = sec(p.lockYears, p.lockMonths, p.lockDays, p.lockHours)
                val pay = sec(p.payoutYears, p.payoutMonths, p.payoutDays, p.payoutHours)
                val hs = heirs.value
                // Absolute times are now plus each period: te ends the term, le ends the lock, and
                // np is the first payout after the lock. Heir shares go from percent to basis
                // points, so 25 becomes 2500.
                val cfg = VaultConfig(version = 2, mode = p.mode, termSec = term, lockSec = lock, payoutSec = pay,
                    te = now + term, le = now + lock, pi = pay, np = now + lock + pay, payoutType = p.payoutType,
                    payoutPercent = p.payoutPercent, ownerReceives = 0, heirsScheme = 1, heirsPercent = 100,
                    payoutAddress = p.payoutAddress, payoutHash = HeirCrypto.sha256Hex(p.payoutAddress.toByteArray()), proportionsHash = "",
                    encryptedNormal = "", encryptedRescue = "", encryptedHeirs = "", heirCount = hs.size,
                    heirs = hs.map { VaultConfig.HeirConfig(it.name, it.address, "", "", it.share * 100) },
                    vaultMoneroAddress = vaultAddress.value, createdAt = now)
                // seed64 must have been set by key derivation; if it was not, the !! throws and
                // the catch below shows the error.
                val s32 = MoneroConfigPublisher.canonicalSeed32(seed64!!)
                val (sp, vw, _) = vaultKeys(s32)
                val feeAddr = AdminWallet.getAdminAddress(ctx)
                val txid = withContext(Dispatchers.IO) {
                    // The envelope carries the config JSON and is built from the canonical seed
                    // and K2.
                    val env = MoneroConfigPublisher.buildEnvelope(s32, k2Bytes!!, cfg.toJson())
                    val built = MoneroConfigPublisher.publishBuildKeys(MoneroConfigPublisher.DEFAULT_DAEMON, sp, vw, env,
                        scanFrom = depositTrackScanFrom, feePiconero = feePico, feeAddress = feeAddr)
                    MoneroConfigPublisher.publishRelay(MoneroConfigPublisher.DEFAULT_DAEMON, built.txHex)
                }
                MemoryGuard.zeroize(s32); MemoryGuard.zeroize(sp); MemoryGuard.zeroize(vw); MemoryGuard.zeroize(feeAddr)
                // Keys are stored before restoreSessionAfterSetup, which reads them back to open
                // the session.
                keyRetriever.storeEncryptedKeys(seed64!!, k2Bytes!!)
                restoredConfig = cfg; restoredPubTxid = txid; restoredCreatedAt = now
                // The publication height is taken as the chain top right after relay, or 0 if the
                // read fails.
                restoredPubHeight = runCatching { rpc().getTopBlockHeight() }.getOrDefault(0L)
                restoreSessionAfterSetup()
                // The commitment is the SHA-256 hex of the vault address, and it keys every
                // VaultMetaPrefs and HeartbeatPrefs entry below.
                val c = commitmentOf(cfg)
                VaultMetaPrefs.appendPartTxid(ctx, c, txid)
                VaultMetaPrefs.mergeDepositAnchor(ctx, c, depositTrackScanFrom)
                VaultMetaPrefs.setPubVerified(ctx, c)
                // Heartbeat years are at least 1, so a term given only in months, days or hours
                // still gets one year.
                HeartbeatPrefs.setYears(ctx, c, maxOf(1, p.termYears)); HeartbeatPrefs.setMode(ctx, c, "AUTO")
                AdminFeePayer.recordSetupFeeReal(c, feeUsd, feePico, rate, txid, vaultAddress.value, 0L, "SENT", "setup")
                go(SetupStep.CREATE_PIN)
            } catch (e: Exception) {
                PvLog.log("SETUP", "publish: ${e.message}")
                // Any failure, including from the network or the fee check, ends here, and busy is
                // cleared in finally.
                error.value = e.message ?: s.setupErrInput
            } finally { busy.value = false }
        }
    }

    // ---------------------------------------------------------------- restore
    internal fun rpc() = MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl(MoneroConfigPublisher.DEFAULT_DAEMON), emptyList())

    /**
     * "abandon, ability;able" gives three words.
     */
    fun recoveryK1Words(): List<String> = _recoveryK1Text.value.trim().split(K1_WORD_SPLIT).filter { it.isNotEmpty() }

    /**
     * Returns the first standalone 64- or 32-character hex token in lower case, or null. A
     * 48-character hex run has no word boundary after 32 characters, so it does not match.
     */
    fun extractK2Hex(text: String): String? =
        Regex("\\b([0-9a-fA-F]{64}|[0-9a-fA-F]{32})\\b").find(text.trim())?.value?.lowercase()

    fun bip39ErrorMessage(code: Int, op: String): String = "${str().setupErrWords} ($op: $code)"
    fun moneroMnemonicErrorMessage(code: Int): String = "${str().setupErrWords} (Monero: $code)"

    private fun runRestore(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy.value = true; error.value = null
            // PvNetUnavailableException gets the network message; any other exception shows its
            // own text, or the no-config text when it has none.
            try { block() } catch (e: PvNetUnavailableException) { error.value = str().setupErrNetwork
            } catch (e: Exception) { PvLog.log("RECOVERY", "failed: ${e.message}"); error.value = e.message ?: str().recoveryErrNoConfig
            } finally { busy.value = false }
        }
    }

    fun startRecovery() = runRestore { StartRecoveryCoroutine(this).run() }

    fun startRestoreByK3(k3: String, addr: String, height: String) = runRestore {
        val hex = k3.trim().lowercase()
        // After lower-casing, K3 must be exactly 64 hex characters.
        if (!hex.matches(Regex("[0-9a-f]{64}"))) throw Exception(str().recoveryK3ErrKeyAddress)
        // A height that is not a number becomes 1.
        restoreByK3(hex, addr.trim(), str(), height.trim().toLongOrNull() ?: 1L)
        // Only when the restore has moved to RESTORE_CLOSED are the pending keys stored and the
        // closed balance read; both pending arrays must be set by then.
        if (_step.value == SetupStep.RESTORE_CLOSED) {
            keyRetriever.storeEncryptedKeys(pendingRestoreSeed32!!, pendingRestoreK2eff!!)
            closedBalanceState.value = closedBalance(this)
        }
    }

    /** The owner of a closed vault keeps its keys and goes on to the PIN (the funds are taken from the dashboard). */
    fun continueClosed() = runRestore {
        // This flag shares its file with the phase marker, which clearPhaseMarker removes on its
        // own.
        app().getSharedPreferences(PHASE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("b206_restored_closed", true).apply()
        // The pending keys move to the fields used afterwards, and the pending references are
        // cleared.
        recoverySeed = pendingRestoreSeed32; k2Bytes = pendingRestoreK2eff
        pendingRestoreSeed32 = null; pendingRestoreK2eff = null
        // Opens the session with the keys stored in startRestoreByK3.
        restoreSessionAfterSetup()
        go(SetupStep.CREATE_PIN)
    }

    /** The schema_version-2 brief publication as a VaultConfig (heir data is not on chain). */
    fun briefToVaultConfig(brief: JSONObject, createdUnix: Long): VaultConfig {
        // A positive created_at in the brief wins; otherwise the caller's time is used.
        val created = brief.optLong("created_at", 0L).takeIf { it > 0 } ?: createdUnix
        // A missing term_sec falls back to heartbeat years times 365 days, so 2 years gives
        // 63072000; with neither present, the term is 0.
        val term = brief.optLong("term_sec", brief.optJSONObject("heartbeat")?.optInt("years", 1)?.let { it * 365L * 86400 } ?: 0L)
        val lock = brief.optLong("lock_sec", 0L)
        val pay = brief.optLong("payout_sec", 0L)
        val arr = brief.optJSONArray("heirs") ?: JSONArray()
        val hs = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            // Heir addresses are not in the brief and stay empty, while share_pct becomes basis
            // points.
            VaultConfig.HeirConfig(it.optString("name"), "", "", it.optString("k2_hint"), it.optInt("share_pct") * 100)
        }
        // Mode "F1" maps to 1 and any other value to 2; with no creation time, te, le and np stay
        // 0.
        return VaultConfig(version = 2, chainVersion = brief.optInt("cv", 14), mode = if (brief.optString("mode") == "F1") 1 else 2,
            termSec = term, lockSec = lock, payoutSec = pay,
            te = if (created > 0) created + term else 0L, le = if (created > 0) created + lock else 0L,
            pi = pay, np = if (created > 0) created + lock + pay else 0L,
            payoutType = 1, payoutPercent = 100, ownerReceives = 0, heirsScheme = 1, heirsPercent = 100, payoutAddress = "",
            payoutHash = brief.optJSONObject("payout")?.optString("addr_hash") ?: "", proportionsHash = "", encryptedNormal = "",
            encryptedRescue = "", encryptedHeirs = "", heirCount = hs.size, heirs = hs, createdAt = created, submode = brief.optInt("sub", 0))
    }

    /**
     * Falls back to the current vault address when the config holds none.
     */
    private fun commitmentOf(cfg: VaultConfig) = HeirCrypto.sha256Hex(cfg.vaultMoneroAddress.ifBlank { vaultAddress.value }.toByteArray())

    /** Opens the session with the stored keys and persists the restored or published record, heirs and created-at. */
    suspend fun restoreSessionAfterSetup() = withContext(Dispatchers.IO) {
        val ctx = app()
        // Nothing happens without stored keys.
        val (k1, k2) = keyRetriever.retrieveEncryptedKeys() ?: return@withContext
        // The keys are zeroed once the unlock returns or throws.
        try { SessionManager.unlock(k1, k2) { s, k -> SecureDatabase.open(ctx, s, k) } } finally { MemoryGuard.zeroize(k1); MemoryGuard.zeroize(k2) }
        // With no config to persist, only the session is opened.
        val cfg = restoredConfig ?: return@withContext
        val db = SecureDatabase.getInstance() ?: return@withContext
        val c = commitmentOf(cfg)
        db.vaultRecordDao().upsert(VaultRecordEntity(c, cfg.vaultMoneroAddress, 0L, 0L, cfg.te, cfg.le, cfg.payoutSec, cfg.np,
            cfg.payoutType, cfg.payoutPercent, cfg.payoutHash, cfg.proportionsHash, cfg.encryptedNormal, cfg.encryptedRescue,
            cfg.encryptedHeirs, cfg.heirCount, 0L, false, cfg.mode, cfg.chainVersion, cfg.ownerReceives, cfg.heirsScheme,
            cfg.heirsPercent, cfg.payoutAddress))
        // The publication txid and height are written after the upsert, so they apply to the
        // record just stored.
        db.vaultRecordDao().updateMoneroPublication(c, restoredPubTxid, restoredPubHeight, "")
        // Heir indices follow list order, starting at 0.
        cfg.heirs.forEachIndexed { i, h ->
            db.heirDao().upsert(HeirEntity(commitment = c, heirIndex = i, name = h.name, moneroAddress = h.moneroAddress,
                proportion = h.proportionBp, encryptedHeirPubkey = h.k2HeirHex, k2Hash = h.k2HashHex, addedAt = System.currentTimeMillis()))
        }
        VaultMetaPrefs.setCreatedAt(ctx, c, restoredCreatedAt)
        VaultMetaPrefs.setPeriods(ctx, c, cfg.termSec, cfg.lockSec, cfg.payoutSec)
        // Later scans start from the publication height.
        VaultMetaPrefs.setScanFrom(ctx, c, restoredPubHeight)
    }

    // ---------------------------------------------------------------- PIN and draft
    /** CREATE_PIN: 6 digits, twice; then setup is over. */
    fun createPin(pin: String, confirm: String) {
        // Requires exactly six digits, so 12345 and 12a456 both fail.
        if (!pin.matches(Regex("\\d{6}"))) { error.value = str().setupErrPinShort; return }
        if (pin != confirm) { error.value = str().setupErrPinMismatch; return }
        val ctx = app()
        UnlockViewModel.storePin(ctx, pin)
        // Setup is over, so the phase marker, the draft, the stored mnemonic and the watch service
        // are all cleared.
        clearPhaseMarker(ctx); clearSetupDraft(ctx); SetupMnemonicStore.clear(ctx); SetupWatchService.stop(ctx)
        seed64?.fill(0); seed64 = null
        go(SetupStep.DONE)
    }

    suspend fun saveSetupDraft(step: SetupStep) = withContext(Dispatchers.IO) {
        val ctx = app()
        // Only the wizard steps before publication are saved; START, the restore steps, CREATE_PIN
        // and DONE leave the draft as it is.
        if (step !in listOf(SetupStep.PARAMS, SetupStep.HEIRS, SetupStep.KIT_V2, SetupStep.DEPOSIT)) return@withContext
        // KIT_V2 is recorded as "KIT", and other steps by their enum name.
        ctx.getSharedPreferences(PHASE_PREFS, Context.MODE_PRIVATE).edit().putString("phase", if (step == SetupStep.KIT_V2) "KIT" else step.name).apply()
        val p = params.value
        // Params are stored under short keys, with the twelve period numbers as one array in term,
        // lock and payout order; resumeDraft reads them back by position.
        ctx.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE).edit().putString("step", step.name).putLong("scan_from", depositTrackScanFrom)
            .putString("params", JSONObject().put("a", p.payoutAddress).put("m", p.mode).put("t", p.payoutType).put("p", p.payoutPercent)
                .put("d", JSONArray(listOf(p.termYears, p.termMonths, p.termDays, p.termHours, p.lockYears, p.lockMonths, p.lockDays,
                    p.lockHours, p.payoutYears, p.payoutMonths, p.payoutDays, p.payoutHours))).toString())
            .putString("heirs", JSONArray(heirs.value.map { JSONObject().put("n", it.name).put("a", it.address).put("s", it.share) }).toString())
            .apply()
    }

    /** Resume: the saved draft, and the keys again from the stored mnemonic. */
    fun resumeDraft() {
        val ctx = app()
        val d = ctx.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE)
        // With no saved step or an unknown step name, nothing is restored.
        val st = d.getString("step", null)?.let { runCatching { SetupStep.valueOf(it) }.getOrNull() } ?: return
        d.getString("params", null)?.let { JSONObject(it) }?.let { o ->
            val v = o.getJSONArray("d").let { a -> (0 until 12).map { a.getInt(it) } }
            params.value = VaultParameters(o.getString("a"), o.getInt("m"), o.getInt("t"), o.getInt("p"), v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11])
        }
        d.getString("heirs", null)?.let { JSONArray(it) }?.let { a ->
            heirs.value = (0 until a.length()).map { a.getJSONObject(it) }.map { HeirInput(it.getString("n"), it.getString("a"), it.getInt("s")) }
        }
        depositTrackScanFrom = d.getLong("scan_from", 0L)
        val m = SetupMnemonicStore.load(ctx)
        if (!m.isNullOrBlank()) deriveKeys(m)
        // Without a mnemonic the keys cannot be rebuilt, so a draft at KIT_V2 or later returns to
        // HEIRS, where toKit makes new keys.
        go(if (m.isNullOrBlank() && st >= SetupStep.KIT_V2) SetupStep.HEIRS else st)
        // Resuming at DEPOSIT restarts the watch service and the funds read.
        if (_step.value == SetupStep.DEPOSIT) toDeposit()
    }

    override fun onCleared() {
        // Zeroes the key material held in memory when the view model is destroyed.
        v2K3Bytes?.fill(0); seed64?.fill(0); k2Bytes?.fill(0)
    }

    companion object {
        private const val PHASE_PREFS = "pv_setup_phase"
        private const val DRAFT_PREFS = "pv_setup_draft"

        /** Removes only the "phase" key: the same file keeps the vault's live flags. */
        fun clearPhaseMarker(context: Context) {
            context.getSharedPreferences(PHASE_PREFS, Context.MODE_PRIVATE).edit().remove("phase").apply()
        }

        /** Deletes the draft that saveSetupDraft writes. */
        fun clearSetupDraft(context: Context) {
            // Removes every key in the draft file.
            context.getSharedPreferences(DRAFT_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}

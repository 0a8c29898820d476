package top.mirovo.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.payout.CommitmentType
import top.mirovo.security.payout.K2CloseEngine

/**
 * RescueViewModel — спасение/закрытие схрона.
 *
 * Логика:
 *   - load()                    : read vault record, derive mode/state flags
 *   - prepareClose / executeClose : план и исполнение закрытия схрона
 *   - k2Precheck                : pre-flight проверка для K-2 (высоты закрытия)
 *   - prepareK2Close / executeK2Close : план и исполнение закрытия K-2
 *   - onSessionUnlocked         : сброс transient-сообщений после ре-анлока
 *   - retry                     : принудительный reload
 *   - vmStrings / netAware      : helpers
 */
class RescueViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Written from IO threads as well as Main. Each update copies the current value, so a
     * concurrent write between the read and the copy can be lost.
     */
    internal val _state = MutableStateFlow(RescueState())
    val state: StateFlow<RescueState> = _state.asStateFlow()
    /**
     * Set only once an active vault has been read. It is not cleared when a later load finds none,
     * so the close paths can still see an earlier record.
     */
    internal var loadedRecord: VaultRecordEntity? = null

    /**
     * Строки для VM-scope из кеша [Strings]; язык подгружается в init.
     */
    private var cachedBundle: Strings.Bundle = Strings.forLang("ru")
    /**
     * Returns the Russian bundle until the coroutine in init has resolved the language.
     */
    internal fun vmStrings(): Strings.Bundle = cachedBundle

    init {
        load()
        // Кеш строк VM-scope по текущему языку.
        viewModelScope.launch {
            // If looking up the language fails, the Russian bundle stays in use.
            try { cachedBundle = Strings.forLang(LocaleProvider.getLang()) } catch (_: Exception) { }
        }
    }

    fun load() {
        viewModelScope.launch {
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    val app = getApplication<Application>()
                    // Высота блока из кеша; без кеша — синтетическая.
                    val blockHeight = try {
                        app.getSharedPreferences(PvPreferences.FILE_NAME, Application.MODE_PRIVATE)
                            .getLong(PvPreferences.KEY_LAST_CONTRACT_HEIGHT, 0L).takeIf { it > 0L }
                            ?: 12563200L
                    } catch (_: Exception) { 12563200L }
                    // With no active vault, the state is left as it was, so isLoading stays true
                    // after init or retry.
                    val record = VaultRepository(app).getActivePrimaryVault()
                                     ?: return@withContext
                    loadedRecord = record

                    val vaultLong = CommitmentType.isHugeNumber(record.tau)
                    // Mode 2 needs both a huge tau and a mode-2 deadline.
                    val isMode2 = vaultLong && CommitmentType.isMode2Deadline(record.deadlineHeight)
                    val termEnded = CommitmentType.isTermEnded(blockHeight, record.deadlineHeight, record.gracePeriodEnd)

                    val heirs = top.mirovo.security.HeirsPrefs.getSlots(app, record.commitment)

                    val de = top.mirovo.BuildConfig.DELIVERY_ENABLED
                    val isK2 = de && K2CloseEngine.isK2(record)
                    _state.value = RescueState(
                        isLoading = false,
                        hasVault = true,
                        isMode2 = isMode2,
                        isF2Hard = CommitmentType.fromState(record) == 6,
                        // При включённой доставке состояние 3 тоже считается завершённым сроком.
                        termEnded = termEnded || (de && CommitmentType.fromState(record) == 3),
                        isClosed = record.isClosed,
                        isK2Close = isK2,
                        heirsCount = heirs.activeCount(),
                        payoutAddress = heirs.payoutAddress ?: record.owner
                    )
                }
            } catch (e: Exception) {
                // Replaces the whole state, so hasVault, isClosed and any plan are reset to
                // defaults along with the error.
                _state.value = RescueState(
                    isLoading = false,
                    errorMessage = "Error: ${e.message}"
                )
            }
        }
    }

    fun retry() {
        // Resets everything, including messages and any shown plan, before reloading.
        _state.value = RescueState(isLoading = true)
        load()
    }

    /**
     * После ре-анлока гасим застылые transient-сообщения
     * и перепроверяем K-2 гейт.
     */
    fun onSessionUnlocked() {
        val s = _state.value
        // Only rewrites the state if some transient field is set, so an unlock with nothing to
        // clear emits no update.
        if (s.errorMessage != null || s.successMessage != null || s.successNote != null || s.txHash != null) {
            _state.value = s.copy(successMessage = null, successNote = null, txHash = null, errorMessage = null)
            top.mirovo.security.PvLog.log("K2CLOSE", "b337: застылые transient-сообщения погашены после анлока")
        }
        // Uses the snapshot taken before clearing; the copy above leaves isK2Close and termEnded
        // unchanged. Precheck runs only for an open K-2 vault whose term has ended.
        if (loadedRecord != null && s.isK2Close && s.termEnded && loadedRecord?.isClosed != true) k2Precheck()
    }

    /** К сетевой ошибке дописать сообщение об отсутствии связи. */
    internal fun netAware(raw: String?): String =
        if (raw == null || !HeirPayoutService.isNetworkError(raw)) raw.orEmpty()
        else "${vmStrings().netNoLink}\n\n[$raw]"

    fun prepareClose() {
        val s = _state.value
        if (!s.hasVault || s.isClosed) return
        // Closing is allowed only in mode 2 or after the term has ended. executeClose repeats this
        // check because the state can change between plan and confirm.
        if (!s.isMode2 && !s.termEnded) return
        if (s.isK2Close) {
            // isProcessing is raised here. prepareK2Close clears it on success and on failure.
            _state.value = s.copy(isProcessing = true, errorMessage = null,
                successMessage = null, showCloseConfirm = false)
            prepareK2Close(); return
        }
        _state.value = s.copy(isProcessing = true, errorMessage = null,
            successMessage = null, showCloseConfirm = false)
        viewModelScope.launch {
            // Declared outside withContext so the finally block can wipe whatever was derived
            // before a failure.
            var mnemonicBytes: ByteArray? = null
            var commSecret: ByteArray? = null
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    val helper = getContractHelper()
                    val record = loadedRecord ?: throw IllegalStateException("Record not loaded")

                    mnemonicBytes = MnemonicValidator.serializeMnemonic(MemoryStore.getMnemonic())
                    commSecret = MnemonicValidator.deriveCommSecret(mnemonicBytes!!)

                    val plan = if (HeirPayoutService.isBlockchainVault(record)) {
                        helper.planMode2Settlement(record)
                    } else {
                        // Only the non-blockchain plan needs the commitment secret.
                        helper.planHeirBound(record, commSecret!!)
                    }
                    val (rows, total) = HeirPayoutService.renderPlan(plan, heirOffsetDaysFor = null)
                    // The noHeirs note is used when the plan has no beneficiaries.
                    val note = if (plan.beneficiaries.isEmpty()) vmStrings().noHeirs else "Non-renewed vault"
                    _state.value = _state.value.copy(
                        isProcessing = false, closePlanRows = rows,
                        closePlanTotal = total, closePlanNote = note,
                        showCloseConfirm = true
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Plan failed: ${e.message}")
                )
            } finally {
                // Runs on success and on failure, so secrets never outlive the coroutine.
                mnemonicBytes?.let { MemoryGuard.zeroize(it) }
                commSecret?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    fun dismissCloseConfirm() {
        _state.value = _state.value.copy(showCloseConfirm = false)
    }

    fun executeClose() {
        val s = _state.value
        if (!s.hasVault || s.isClosed) return
        if (!s.isMode2 && !s.termEnded) return
        if (s.isK2Close) {
            // isProcessing is raised here. executeK2Close clears it on success and on failure.
            _state.value = s.copy(isProcessing = true, errorMessage = null,
                successMessage = null, showCloseConfirm = false)
            executeK2Close(); return
        }
        _state.value = s.copy(isProcessing = true, errorMessage = null,
            successMessage = null, showCloseConfirm = false)
        viewModelScope.launch {
            var mnemonicBytes: ByteArray? = null
            var commSecret: ByteArray? = null
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    val helper = getContractHelper()
                    val record = loadedRecord ?: throw IllegalStateException("Record not loaded")

                    mnemonicBytes = MnemonicValidator.serializeMnemonic(MemoryStore.getMnemonic())
                    commSecret = MnemonicValidator.deriveCommSecret(mnemonicBytes!!)

                    val plan = if (HeirPayoutService.isBlockchainVault(record)) {
                        helper.planMode2Settlement(record)
                    } else {
                        helper.planHeirBound(record, commSecret!!)
                    }
                    val tx = HeirPayoutService.executeSettlement(
                        plan = plan,
                        db = MiroVoDB.getInstance(getApplication()),
                        oracleClient = helper.getOracleBluetoothClient(),
                        beaconfiClient = helper.getBeaconfiCloseClient(),
                        commitmentBytes = plan.commitmentKey,
                        nextTau = 8640,
                        senderCommitmentSecret = if (plan.beneficiaries.isNotEmpty()) commSecret!! else null,
                        vaultTau = record.tau, vaultDeadlineHeight = record.deadlineHeight,
                        mnemonicBytes = mnemonicBytes
                    )
                    // Only the first 18 characters of the tx hash are kept for display.
                    _state.value = _state.value.copy(
                        isProcessing = false,
                        successMessage = vmStrings().closed, txHash = tx.txHash.take(18),
                        closePlanRows = emptyList(), closePlanTotal = null,
                        closePlanNote = null
                    )
                    // Перезагрузим load() чтобы UI увидел isClosed=true
                    withContext(Dispatchers.Main) { load() }
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Close failed: ${e.message}")
                )
            } finally {
                mnemonicBytes?.let { MemoryGuard.zeroize(it) }
                commSecret?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    internal fun k2Precheck() {
        viewModelScope.launch {
            var mnemonicBytes: ByteArray? = null
            var commSecret: ByteArray? = null
            try {
                // Returns silently when there is no record or closeHeights gives null, leaving the
                // earlier precheck fields untouched.
                val record = loadedRecord ?: return@launch
                val createdAt = VaultMetaPrefs.getCreatedAt(getApplication<Application>(), record.commitment)
                // Высоты закрытия K-2; second — высота разблокировки.
                val heights = K2CloseEngine.closeHeights(record, createdAt) ?: return@launch
                // The unlock height is shown right away, and k2ChainReached goes back to "no
                // result" while the network check runs.
                _state.value = _state.value.copy(k2ChainReached = null, k2UnlockHeight = heights.second)
                withContext(Dispatchers.IO) {
                    mnemonicBytes = MnemonicValidator.serializeMnemonic(MemoryStore.getMnemonic())
                    commSecret = MnemonicValidator.deriveCommSecret(mnemonicBytes!!)

                    val check = K2CloseEngine.precheck(record, createdAt, heights, commSecret!!)
                    _state.value = _state.value.copy(
                        k2ChainReached = check.chainReached,
                        k2TipHeight = check.tipHeight,
                        k2RemainingBlocks = check.remainingBlocks,
                        k2EtaSec = check.etaSec
                    )
                }
            } catch (e: Exception) {
                PvLog.log("K2CLOSE", "b304 precheck: ${e.message ?: "?"}")
                // On failure the result is reset to null ("unknown"), not false. The other k2
                // fields keep their last values.
                _state.value = _state.value.copy(k2ChainReached = null)
            } finally {
                mnemonicBytes?.let { MemoryGuard.zeroize(it) }
                commSecret?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    private fun prepareK2Close() {
        viewModelScope.launch {
            var seed: ByteArray? = null
            var mnemonicBytes: ByteArray? = null
            var commSecret: ByteArray? = null
            try {
                withContext(Dispatchers.IO) {
                    val record = loadedRecord ?: throw IllegalStateException("Record not loaded")

                    mnemonicBytes = MnemonicValidator.serializeMnemonic(MemoryStore.getMnemonic())
                    commSecret = MnemonicValidator.deriveCommSecret(mnemonicBytes!!)
                    // The seed is needed only on the K-2 path, for planning and for the pay key.
                    seed = MnemonicValidator.toSeed(mnemonicBytes!!)

                    val plan = K2CloseEngine.planClose(record, seed!!, commSecret!!)
                    val (rows, total) = HeirPayoutService.renderPlan(plan, heirOffsetDaysFor = null)
                    _state.value = _state.value.copy(
                        isProcessing = false, closePlanRows = rows,
                        closePlanTotal = total, closePlanNote = null,
                        showCloseConfirm = true
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Plan failed: ${e.message}")
                )
            } finally {
                // The seed is wiped with fill(0) directly, while the mnemonic and secret go
                // through MemoryGuard.
                seed?.fill(0)
                mnemonicBytes?.let { MemoryGuard.zeroize(it) }
                commSecret?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    private fun executeK2Close() {
        viewModelScope.launch {
            var seed: ByteArray? = null
            var mnemonicBytes: ByteArray? = null
            var commSecret: ByteArray? = null
            var lockKey: ByteArray? = null
            var payKey: ByteArray? = null
            try {
                withContext(Dispatchers.IO) {
                    val record = loadedRecord ?: throw IllegalStateException("Record not loaded")

                    mnemonicBytes = MnemonicValidator.serializeMnemonic(MemoryStore.getMnemonic())
                    commSecret = MnemonicValidator.deriveCommSecret(mnemonicBytes!!)
                    seed = MnemonicValidator.toSeed(mnemonicBytes!!)
                    // The lock key comes from the commitment secret and the pay key from the seed.
                    // Both are wiped in finally.
                    lockKey = K2CloseEngine.deriveLockKey(record, commSecret!!)
                    payKey = K2CloseEngine.derivePayKey(seed!!)

                    val tx = K2CloseEngine.executeClose(getApplication<Application>(), record, lockKey!!, payKey!!)
                    _state.value = _state.value.copy(
                        isProcessing = false,
                        successMessage = vmStrings().closed, txHash = tx.txHash.take(18),
                        closePlanRows = emptyList(), closePlanTotal = null,
                        closePlanNote = null
                    )
                    // Reload so the UI sees isClosed from the stored record.
                    withContext(Dispatchers.Main) { load() }
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Close failed: ${e.message}")
                )
            } finally {
                seed?.fill(0)
                mnemonicBytes?.let { MemoryGuard.zeroize(it) }
                commSecret?.let { MemoryGuard.zeroize(it) }
                lockKey?.fill(0)
                payKey?.fill(0)
            }
        }
    }

    /**
     * The defaults describe the loading screen: isLoading true, no vault and no plan.
     */
    data class RescueState(
        val isLoading: Boolean = true,
        val hasVault: Boolean = false,
        val isMode2: Boolean = false,
        val isF2Hard: Boolean = false,
        val termEnded: Boolean = false,
        val isClosed: Boolean = false,
        val heirsCount: Int = 0,
        val payoutAddress: String = "",
        val vaultBalance: String = "---",
        val isProcessing: Boolean = false,
        val successMessage: String? = null,
        val successNote: String? = null,
        val txHash: String? = null,
        val errorMessage: String? = null,
        // Close Confirmation Plan
        val closePlanRows: List<String> = emptyList(),
        val closePlanTotal: String? = null,
        val closePlanNote: String? = null,
        val showCloseConfirm: Boolean = false,
        val isK2Close: Boolean = false,
        // K-2 pre-flight: null — нет результата проверки.
        val k2ChainReached: Boolean? = null,
        val k2UnlockHeight: Long = 0L,
        val k2TipHeight: Long = 0L,
        val k2RemainingBlocks: Long = 0L,
        val k2EtaSec: Long = 0L,
    )
}

/*
 * Holds the rescue screen state for one vault record and drives two close flows: an ordinary close
 * and a K-2 close, chosen by isK2Close. Each action first checks the current RescueState and marks
 * it as processing. It then launches a coroutine that runs the matching body function on
 * Dispatchers.IO, passing holders so that key buffers the body creates can be wiped in finally
 * even after an exception. Failures become errorMessage text, with a no-link hint added by
 * netAware. load runs once at construction, and retry resets the state to loading before loading
 * again.
 */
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
import kotlin.jvm.internal.Ref
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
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
     * Every update replaces the value with a copy. The catch blocks copy _state.value rather than
     * the snapshot taken at entry, so fields the body changed in the meantime are kept.
     */
    internal val _state = MutableStateFlow(RescueState())
    val state: StateFlow<RescueState> = _state.asStateFlow()
    /**
     * A null record makes k2Precheck report k2ChainReached = false, and it makes onSessionUnlocked
     * skip the precheck.
     */
    internal var loadedRecord: VaultRecordEntity? = null

    /**
     * Строки для VM-scope из кеша [Strings]; язык подгружается в init.
     */
    private var cachedBundle: Strings.Bundle = Strings.forLang("ru")
    /**
     * Until the init coroutine finishes, or if it throws, this returns the "ru" bundle, so
     * netAware can add Russian text even when the UI uses another language.
     */
    internal fun vmStrings(): Strings.Bundle = cachedBundle

    init {
        // load only launches a coroutine and returns at once, so the string cache below is
        // refreshed independently of loading.
        load()
        // Кеш строк VM-scope по текущему языку.
        viewModelScope.launch {
            // If this throws, the "ru" bundle set at construction stays in place.
            try { cachedBundle = Strings.forLang(LocaleProvider.getLang()) } catch (_: Exception) { }
        }
    }

    /**
     * Any exception replaces the whole state with a fresh RescueState, so all vault flags fall
     * back to their defaults and the screen shows only the error.
     */
    fun load() {
        viewModelScope.launch {
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    loadRescueState()
                }
            } catch (e: Exception) {
                _state.value = RescueState(
                    isLoading = false,
                    errorMessage = "Error: ${e.message}"
                )
            }
        }
    }

    fun retry() {
        // Resetting to a fresh state first clears any stale plan, confirmation or message, so none
        // of them shows while the reload runs.
        _state.value = RescueState(isLoading = true)
        load()
    }

    /**
     * После ре-анлока гасим застылые transient-сообщения
     * и перепроверяем K-2 гейт.
     */
    fun onSessionUnlocked() {
        val s = _state.value
        // The state is rewritten only when at least one transient field is set, so an unlock with
        // nothing to clear emits no new value.
        if (s.errorMessage != null || s.successMessage != null || s.successNote != null || s.txHash != null) {
            _state.value = s.copy(successMessage = null, successNote = null, txHash = null, errorMessage = null)
            top.mirovo.security.PvLog.log("K2CLOSE", "b337: застылые transient-сообщения погашены после анлока")
        }
        // This uses s as read before the clearing step, whose K-2 flags are unchanged. The
        // precheck reruns only for a K-2 vault whose term has ended and whose record is not marked
        // closed.
        if (loadedRecord != null && s.isK2Close && s.termEnded && loadedRecord?.isClosed != true) k2Precheck()
    }

    /** К сетевой ошибке дописать сообщение об отсутствии связи. */
    internal fun netAware(raw: String?): String =
        if (raw == null || !HeirPayoutService.isNetworkError(raw)) raw.orEmpty()
        else "${vmStrings().netNoLink}\n\n[$raw]"

    fun prepareClose() {
        val s = _state.value
        // Both guards return silently without touching state. For example, isMode2 = false and
        // termEnded = false leaves the screen as it is.
        if (!s.hasVault || s.isClosed) return
        if (!s.isMode2 && !s.termEnded) return
        // The K-2 path sets the same processing flags and then delegates to prepareK2Close. The
        // return keeps the ordinary plan coroutine from also running.
        if (s.isK2Close) {
            _state.value = s.copy(isProcessing = true, errorMessage = null,
                successMessage = null, showCloseConfirm = false)
            prepareK2Close(); return
        }
        _state.value = s.copy(isProcessing = true, errorMessage = null,
            successMessage = null, showCloseConfirm = false)
        viewModelScope.launch {
            // The holders start empty and the body may fill them with derived keys. finally
            // zeroizes only the elements that are non-null, whether the body returned or threw.
            val spendKey = Ref.ObjectRef<ByteArray?>()
            val viewKey = Ref.ObjectRef<ByteArray?>()
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    prepareCloseBody(this@RescueViewModel, spendKey, viewKey)
                }
            } catch (e: Exception) {
                // On failure, processing ends and the "Plan failed:" text goes through netAware
                // before it is shown.
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Plan failed: ${e.message}")
                )
            } finally {
                spendKey.element?.let { MemoryGuard.zeroize(it) }
                viewKey.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    fun dismissCloseConfirm() {
        _state.value = _state.value.copy(showCloseConfirm = false)
    }

    fun executeClose() {
        val s = _state.value
        if (!s.hasVault || s.isClosed) return
        // These are the same guards as in prepareClose, so a close cannot start for a vault that
        // could not be planned either.
        if (!s.isMode2 && !s.termEnded) return
        if (s.isK2Close) {
            _state.value = s.copy(isProcessing = true, errorMessage = null,
                successMessage = null, showCloseConfirm = false)
            executeK2Close(); return
        }
        _state.value = s.copy(isProcessing = true, errorMessage = null,
            successMessage = null, showCloseConfirm = false)
        viewModelScope.launch {
            val spendKey = Ref.ObjectRef<ByteArray?>()
            val viewKey = Ref.ObjectRef<ByteArray?>()
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    // It receives s, the snapshot taken before isProcessing was set, along with
                    // the key holders.
                    ExecuteCloseCoroutine(this@RescueViewModel, spendKey, viewKey, s).run()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Close failed: ${e.message}")
                )
            } finally {
                spendKey.element?.let { MemoryGuard.zeroize(it) }
                viewKey.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    /**
     * While the check runs, k2ChainReached is null; false means there was nothing to check. The
     * actual chain work runs on IO in k2PrecheckBody.
     */
    internal fun k2Precheck() {
        viewModelScope.launch {
            val skHold = Ref.ObjectRef<ByteArray?>()
            val vkHold = Ref.ObjectRef<ByteArray?>()
            try {
                // With no record or no close heights there is nothing to check: the result becomes
                // false ("no network" on the status card) instead of staying "busy".
                val record = loadedRecord ?: run { _state.value = _state.value.copy(k2ChainReached = false); return@launch }
                val createdAt = VaultMetaPrefs.getCreatedAt(getApplication<Application>(), record.commitment)
                // Высоты закрытия K-2; second — высота разблокировки.
                val heights = K2CloseEngine.closeHeights(record, createdAt)
                    ?: run { _state.value = _state.value.copy(k2ChainReached = false); return@launch }
                // Setting null marks the check as in progress, and the unlock height is published
                // before any network work starts.
                _state.value = _state.value.copy(k2ChainReached = null, k2UnlockHeight = heights.second)
                withContext(Dispatchers.IO) {
                    k2PrecheckBody(skHold, vkHold, heights, record, createdAt)
                }
            } catch (e: Exception) {
                PvLog.log("K2CLOSE", "b304 precheck: ${e.message ?: "?"}")
                // An exception puts the result back to null rather than false, so it reads as "no
                // result" instead of "no network".
                _state.value = _state.value.copy(k2ChainReached = null)
            } finally {
                // The holders stay uninitialized when the body returned before deriving keys.
                skHold.element?.let { MemoryGuard.zeroize(it) }
                vkHold.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    private fun prepareK2Close() {
        viewModelScope.launch {
            val seed = Ref.ObjectRef<ByteArray?>()
            val spendKey = Ref.ObjectRef<ByteArray?>()
            val viewKey = Ref.ObjectRef<ByteArray?>()
            try {
                withContext(Dispatchers.IO) {
                    // The body throws on failure; the catch below shows the error.
                    prepareK2CloseBody(this@RescueViewModel, seed, spendKey, viewKey)
                }
            } catch (e: Exception) {
                // As in prepareClose, the failure clears isProcessing and passes the "Plan
                // failed:" text through netAware.
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Plan failed: ${e.message}")
                )
            } finally {
                // The seed (K1) is wiped with fill(0) directly, while the wallet keys go
                // through MemoryGuard.
                seed.element?.fill(0)
                spendKey.element?.let { MemoryGuard.zeroize(it) }
                viewKey.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    private fun executeK2Close() {
        viewModelScope.launch {
            val seed = Ref.ObjectRef<ByteArray?>()
            val seed32 = Ref.ObjectRef<ByteArray?>()
            val k2canon = Ref.ObjectRef<ByteArray?>()
            val spendKey = Ref.ObjectRef<ByteArray?>()
            val viewKey = Ref.ObjectRef<ByteArray?>()
            try {
                withContext(Dispatchers.IO) {
                    // Spend and view keys come back in spendKey/viewKey; all holders are wiped in
                    // finally.
                    executeK2CloseBody(seed, seed32, k2canon, spendKey, viewKey)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = netAware("Close failed: ${e.message}")
                )
            } finally {
                // Five buffers are wiped here. seed, spendKey and viewKey are filled with zeros
                // directly, while seed32 and k2canon go through MemoryGuard.
                seed.element?.fill(0)
                seed32.element?.let { MemoryGuard.zeroize(it) }
                k2canon.element?.let { MemoryGuard.zeroize(it) }
                spendKey.element?.fill(0)
                viewKey.element?.fill(0)
            }
        }
    }

    /**
     * The defaults describe a loading screen with no vault, and vaultBalance shows "---" until it
     * is filled. In the shown code, k2Precheck sets k2UnlockHeight from the second close height.
     * The tip, remaining-block and ETA fields stay 0 until something writes them.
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

/*
 * Runs the heir screen: it checks entry input and opens a session, unlocks a stored session by
 * PIN, reads vault funds from the chain to work out the heir's payable share, and pays that share
 * out. Every UI change goes through the single `_state` flow as a copied `UiState`. Network and
 * key work runs on `Dispatchers.IO` inside `viewModelScope`. `isWorking` guards entry and unlock,
 * while `isClaiming` and `successLatch` guard `claim`. `lastMyShare` carries the share from the
 * latest chain read into `claim`, so `claim` refuses to pay until a read has set a non-zero share.
 * Key seeds are rebuilt from the k3 hex on each use and zero-filled in `finally` blocks.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.VaultConfig
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.heir.HeirSessionStore
import top.mirovo.security.payout.PayoutCalculator

/**
 * ViewModel экрана наследника: вход по адресу хранилища и k3, разблокировка сохранённой сессии
 * паролем, чтение состояния хранилища и получение своей доли.
 */
class HeirVaultViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * `stage` picks the screen. Amounts arrive already formatted as text. The two success fields
     * stay set across refreshes until `exit` rebuilds the default state.
     */
    data class UiState(
        val stage: String = "form",              // "form" | "vault"
        val isWorking: Boolean = false,
        val statusText: String? = null,
        val errorMessage: String? = null,
        // vault
        val vaultAddressShort: String = "---",
        val myName: String = "",
        val mySharePct: String = "—",
        val balance: String = "0.0000 XMR",
        val availableClaim: String = "0.0000 XMR",
        val canClaim: Boolean = false,
        val planNote: String? = null,    // null = пояснение не показывается
        val nextWindowTime: String = "---",
        val termEndTime: String = "---",
        val windowsApplied: Int = 0,     // собственные переводы хранилища после высоты публикации
        val isRefreshing: Boolean = false,
        val isClaiming: Boolean = false,
        val successTxHash: String? = null,
        val successAmount: String? = null,
    )

    /**
     * It is always replaced by a copied value, never changed in place, so each writer starts from
     * whatever value is current when it runs.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * This reads `langCode` at call time. Until the init coroutine finishes, it returns the "ru"
     * bundle.
     */
    internal fun str(): Strings.Bundle = Strings.forLang(langCode.value)
    // A new formatter on each use: refreshes format dates on IO threads at the same time.
    private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val langCode = MutableStateFlow("ru")
    /**
     * Any exception from the locale lookup falls back to "ru", so `langCode` is never left unset.
     */
    init { viewModelScope.launch { langCode.value = try { LocaleProvider.getLang() } catch (e: Exception) { "ru" } } }

    // Доля наследника, рассчитанная при последнем чтении состояния; её и запрашивает claim.
    @Volatile private var lastMyShare: Long = 0L

    // Взводится после успешного claim и блокирует повторный claim до нового входа/разблокировки.
    private var successLatch: Boolean = false

    // ============ 1. Вход: адрес + k3 + пароль ============

    fun enter(vaultAddress: String, k3Hex: String, heightStr: String, ownAddress: String, pin: String, pinConfirm: String) {
        // A second call while entry or unlock is running is ignored.
        if (_state.value.isWorking) return
        val s = str()
        val addr = vaultAddress.trim()
        val own = ownAddress.trim()
        val k3 = k3Hex.trim().lowercase()
        // Checks run in order, and the first failure sets its message and returns. An old
        // `errorMessage` is cleared only once the coroutine starts. The only address check here is
        // a minimum length of 90 characters after trimming.
        if (addr.length < 90) { _state.value = _state.value.copy(errorMessage = s.heirEntryErrVaultAddr); return }
        // A null result means the k3 text could not be turned into a seed, which is reported as a
        // hex error.
        val seed = HeirSessionStore.seed32Of(k3)
        if (seed == null) { _state.value = _state.value.copy(errorMessage = s.heirEntryErrHex); return }
        val height = heightStr.trim().toLongOrNull()
        if (height == null || height < 1) { _state.value = _state.value.copy(errorMessage = s.heirEntryErrHeight); return }
        if (own.length < 90) { _state.value = _state.value.copy(errorMessage = s.heirEntryErrOwnAddr); return }
        val p = pin.trim()
        // The PIN must be at least 6 characters after trimming, and all of them digits. For
        // example, "12345" fails on length and "12345a" fails on the digit test.
        if (p.length < 6 || !p.all { it.isDigit() }) { _state.value = _state.value.copy(errorMessage = s.heirEntryErrPinShort); return }
        if (p != pinConfirm.trim()) { _state.value = _state.value.copy(errorMessage = s.heirEntryErrPin); return }

        viewModelScope.launch {
            _state.value = _state.value.copy(isWorking = true, statusText = s.heirEntryChecking, errorMessage = null)
            // The `finally` below zero-fills `seed` whether `enterHeir` returns or throws.
            try {
                withContext(Dispatchers.IO) {
                    enterHeir(seed, addr, height, k3, own, p)
                }
                // A new session starts with no claim marked as paid, so it can claim again.
                successLatch = false
                _state.value = _state.value.copy(stage = "vault", isWorking = false, statusText = null, errorMessage = null)
                // `refresh` returns early while `isWorking` is true or no session is active, so it
                // must come after `isWorking` is cleared on the line above.
                refresh()
            } catch (e: Exception) {
                // The log keeps at most 160 characters of the message, but the user sees the full
                // text.
                val m = e.message ?: "?"
                PvLog.log("HEIR-ENTRY", "fail: ${m.take(160)}")
                _state.value = _state.value.copy(isWorking = false, statusText = null, errorMessage = m)
            } finally { seed.fill(0) }
        }
    }

    /** true, если в конфигурации указан непустой адрес хранилища, отличный от ожидаемого. */
    internal fun VaultConfig.cfgVaultAddrCheck(expected: String): Boolean {
        // Because of the trim, whitespace around the stored address never counts as a mismatch;
        // `expected` is compared as given.
        val configured = vaultMoneroAddress.trim()
        return configured.isNotEmpty() && configured != expected
    }

    // ============ 1b. Разблокировка сохранённой сессии (только пароль) ============

    fun unlock(context: Context, pin: String) {
        if (_state.value.isWorking) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isWorking = true, errorMessage = null)
            try {
                // A null session means the PIN did not open the stored session, and it is shown as
                // a wrong PIN. A thrown exception's message is shown as is and may be null.
                val session = withContext(Dispatchers.IO) { unlockSession(context, pin) }
                if (session == null) {
                    _state.value = _state.value.copy(isWorking = false, errorMessage = str().heirPinWrong)
                } else {
                    // The session is activated before `refresh`, because `refresh` reads
                    // `HeirSessionStore.active()` and does nothing without it.
                    HeirSessionStore.activate(session)
                    successLatch = false
                    _state.value = _state.value.copy(stage = "vault", isWorking = false, errorMessage = null)
                    refresh()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(isWorking = false, errorMessage = e.message)
            }
        }
    }

    /**
     * This checks storage only; the session may still need a PIN before it is active.
     */
    fun hasStoredSession(context: Context): Boolean = HeirSessionStore.hasSession(context)

    /** true = сессия сохранена, но ещё не активна: нужен ввод пароля. */
    fun needsPin(context: Context): Boolean =
        HeirSessionStore.active() == null && HeirSessionStore.hasSession(context)

    // ============ 2. Состояние хранилища ============

    fun refresh() {
        // `isRefreshing` is not checked, so two calls can both launch, and whichever finishes last
        // sets the state.
        val session = HeirSessionStore.active() ?: return
        if (_state.value.isWorking) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isRefreshing = true, errorMessage = null)
            try {
                val newState = withContext(Dispatchers.IO) { refreshState(session) }
                // The whole state is replaced; computeChainState carries the success fields over
                // so they survive a refresh, and a claim still paying stays marked as running.
                _state.value = newState.copy(isClaiming = _state.value.isClaiming)
            } catch (e: Exception) {
                PvLog.log("HEIR-STATE", "refresh fail: ${e.message ?: "?"}")
                // On failure the previous figures stay on screen; only the refresh flag and the
                // message change.
                _state.value = _state.value.copy(isRefreshing = false, errorMessage = str().heirVaultErrBalance)
            }
        }
    }

    /** Читает поступления хранилища из сети и считает доступную наследнику долю. Seed из k3
     *  обнуляется при любом исходе. */
    internal suspend fun computeChainState(session: HeirSessionStore.HeirSession): UiState {
        // The seed comes from the session's k3 hex on every read and is zero-filled in the
        // `finally` at the end.
        val seed32 = HeirSessionStore.seed32Of(session.k3Hex)
            ?: throw IllegalStateException("session key missing")
        try {
            val (spend, view) = HeirSessionStore.deriveSpendView(seed32)
            // The scan starts 5 blocks below the publication height, floored at 1. For example, a
            // `pubHeight` of 3 scans from block 1.
            val fresh = HeirPayoutService.fundsStatusFresh(
                spend, view, session.vaultAddress, (session.pubHeight - 5).coerceAtLeast(1L)
            )
            // The spend and view keys are wiped right after the only call that needs them.
            MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view)
            // Собственные переводы хранилища не входят в сумму поступлений.
            val payable = fresh.incoming.filter { !it.selfTransfer }
            // `td` is the total received and `tc` is the amount that has already left the vault.
            // For example, with td = 10 XMR and a balance of 7 XMR, tc = 3 XMR. A balance above
            // `td` gives tc = 0.
            val td = payable.sumOf { it.amountPiconero }
            val balance = fresh.unlockedPiconero + fresh.lockedPiconero
            val tc = (td - balance).coerceAtLeast(0L)

            // Каждый собственный перевод после высоты публикации сдвигает следующее окно на pi.
            val windows = fresh.incoming.count { it.selfTransfer && it.block > session.pubHeight }
            // For example, with cfgNp = 1000, cfgPi = 86400 and 2 windows, npN = 1000 + 172800 =
            // 173800.
            val npN = session.cfgNp + session.cfgPi * windows

            // This is in epoch seconds, the same unit as `cfgTe` and `npN`, which are turned into
            // dates by multiplying by 1000.
            val nowSec = System.currentTimeMillis() / 1000
            val plan = PayoutCalculator.calculateClaim(
                PayoutCalculator.ScheduleInput(
                    session.cfgPt, session.cfgPp, td, tc,
                    session.cfgTe, npN, session.cfgPi, nowSec
                )
            )
            // Доля наследника задаётся в базисных пунктах (10000 = 100%).
            val heirFull = if (plan.canClaim && session.heirBp > 0)
                // Integer division truncates. For example, a plan amount of 4e12 piconero with
                // heirBp = 2500 gives 1e12, which is 1 XMR.
                plan.amount * session.heirBp / 10000 else 0L
            // This is stored even when `avail` turns out 0, for example after term end or a paid
            // claim. `claim` reads it only after checking `canClaim`.
            lastMyShare = heirFull

            val successValid = successLatch

            // A share is claimable only if all four hold: the plan allows it, the share is
            // positive, the term has not ended, and no claim has been paid in this session.
            val avail = if (plan.canClaim && heirFull > 0L && nowSec < session.cfgTe && !successValid) heirFull
                    else 0L
            // Cases are tried in order. The note depends on the prefix of the calculator's reason
            // text, so any change to that wording makes the note disappear.
            val planNote = when {
                successValid -> null
                avail > 0L -> null
                plan.reason?.startsWith("Рано") == true -> str().heirVaultNoteLocked
                plan.reason?.startsWith("Срок") == true -> str().heirVaultNoteTermEnd
                plan.reason?.startsWith("Нет средств") == true -> str().heirVaultNoteNoFunds
                plan.canClaim && heirFull <= 0L -> str().heirVaultNoteNoShare
                else -> null
            }

            // This shows "---" after a paid claim, after term end, or when np or pi is not
            // configured; otherwise it shows the shifted `npN`.
            val next = if (successValid) "---" else if (session.cfgTe > 0L && nowSec >= session.cfgTe) "---"
                        else if (session.cfgNp > 0L && session.cfgPi > 0L) dateFormat.format(Date(npN * 1000)) else "---"
            HeirSessionStore.logHeir(
                "STATE",
                "td=$td bal=$balance tc=$tc окна=$windows np_eff=$npN транш=${plan.amount} моя=$heirFull canClaim=${avail > 0L}"
            )
            // For example, heirBp = 2500 formats as "25.00%". `String.format` uses the default
            // locale, so the decimal separator can vary.
            return UiState(
                stage = "vault", isWorking = false, statusText = null, errorMessage = null,
                vaultAddressShort = "${session.vaultAddress.take(12)}…${session.vaultAddress.takeLast(6)}",
                myName = session.heirName,
                mySharePct = String.format("%.2f%%", session.heirBp / 100.0),
                balance = String.format("%.4f XMR", balance / 1e12),
                availableClaim = if (successValid) "—" else String.format("%.4f XMR", heirFull / 1e12),
                canClaim = avail > 0L,
                planNote = planNote,
                nextWindowTime = next,
                termEndTime = if (session.cfgTe > 0L) dateFormat.format(Date(session.cfgTe * 1000)) else "---",
                windowsApplied = windows,
                isRefreshing = false,
                successTxHash = _state.value.successTxHash,
                successAmount = _state.value.successAmount,
            )
        } finally {
            seed32.fill(0)
        }
    }

    // ============ 3. Claim со счёта хранилища ============

    /** Выплата доли наследника тем же executePayments, что и у владельца хранилища. */
    fun claim() {
        val session = HeirSessionStore.active() ?: return
        // `claim` needs an active session and a claimable state, and it refuses while a payout is
        // running or once one has succeeded.
        if (!_state.value.canClaim || _state.value.isClaiming || successLatch) return
        viewModelScope.launch {
            _state.value = _state.value.copy(errorMessage = null, isClaiming = true)
            try {
                // The share comes from the latest chain read; it is not recomputed here.
                val myPartFull = lastMyShare
                if (myPartFull <= 0L) throw IllegalStateException("Доля 0")

                val seed32 = HeirSessionStore.seed32Of(session.k3Hex)
                    ?: throw IllegalStateException("session key missing")
                try {
                    val (spend, view) = HeirSessionStore.deriveSpendView(seed32)
                    // This uses the same scan height as `computeChainState`.
                    val height = (session.pubHeight - 5).coerceAtLeast(1L)
                    // When `claimVerify` returns a non-null result, its `seed32` and `k2` arrays
                    // are zero-filled after the payout.
                    val verify = withContext(Dispatchers.IO) { claimVerify(session, seed32) }
                    // There is a single participant: the heir's own address with the full computed
                    // share.
                    val participants = listOf(
                        PayoutCalculator.Participant(session.heirName, session.ownAddress, session.heirBp, myPartFull, false)
                    )
                    val result = HeirPayoutService.executePayments(
                        getApplication<Application>(), spend, view, session.vaultAddress,
                        participants, height, verify,
                    )
                    if (verify != null) {
                        verify.seed32.fill(0)
                        verify.k2.fill(0)
                    }
                    MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view)
                    // On failure `canClaim` stays true, so the user can retry. A null error text
                    // falls back to the generic claim message.
                    if (!result.success) {
                        _state.value = _state.value.copy(
                            isClaiming = false,
                            errorMessage = netAware(result.errorMessage) ?: str().heirVaultErrClaim,
                        )
                        // The inner `finally` still zero-fills `seed32` on this return.
                        return@launch
                    }

                    // From here `computeChainState` reports nothing claimable until `enter`,
                    // `unlock` or `exit` resets the latch.
                    successLatch = true
                    // The amount shown comes from the payout result, not from `myPartFull`.
                    val amountStr = String.format("%.4f XMR", result.totalPiconero / 1e12)
                    PvLog.log(
                        "HEIR-CLAIM",
                        "успех: доля=$amountStr, адрес=${session.ownAddress.take(8)}…, tx=${result.txHash?.take(12) ?: "?"}…, окно закрыто (tc += доля, np += pi)"
                    )
                    _state.value = _state.value.copy(
                        availableClaim = "—",
                        canClaim = false,
                        planNote = str().heirVaultNoteAfterClaim,
                        isClaiming = false,
                        successTxHash = result.txHash,
                        successAmount = amountStr,
                    )
                } finally {
                    seed32.fill(0)
                }
            } catch (e: Exception) {
                val m = e.message
                PvLog.log("HEIR-CLAIM", "fail: ${m ?: "?"}")
                // Exceptions thrown before or during the payout end here with the "Heir claim: "
                // prefix.
                _state.value = _state.value.copy(isClaiming = false, errorMessage = "Heir claim: ${e.message}")
            }
        }
    }

    /** Ошибки повторной траты заменяются локализованным текстом, сетевые ошибки — понятной
     *  подсказкой с исходным текстом в скобках; прочие возвращаются как есть. */
    private fun netAware(raw: String?): String? {
        // A null result lets the caller fall back to its own generic message.
        if (raw == null) return null
        if (raw.contains("все зрелые выходы уже потрачены") ||
            raw.contains("повторная трата невозможна")) {
            // If the string lookup throws, the raw text is kept.
            return try { str().closeFreshFundsErr } catch (e: Exception) { raw }
        }
        if (!HeirPayoutService.isNetworkError(raw)) return raw
        val hint = try { str().netNoLink } catch (e: Exception) { "" }
        // A blank localized hint falls back to the built-in text.
        val local = if (hint.isBlank()) "Нет связи с сетью Monero. Восстановите подключение и повторите — средства Хранилища в безопасности." else hint
        // The result is the hint, then a blank line, then the raw error in brackets.
        return "$local\n\n[$raw]"
    }

    // ============ 4. Выход ============

    /** Полный сброс: сохранённая сессия удаляется, экран возвращается к форме входа. */
    fun exit(context: Context) {
        // The state is rebuilt from defaults, which drops the success fields, the errors and the
        // vault figures.
        HeirSessionStore.clear(context)
        successLatch = false
        _state.value = UiState(stage = "form")
    }
}

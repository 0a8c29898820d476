/*
 * Drives the heirs screen for one vault. It loads the open vault record into a single StateFlow of
 * HeirsState and lets heirs type hex keys, which verifyKeys checks against stored hashes. It then
 * runs balance checks, payouts, close planning and closing on the IO dispatcher. Each operation
 * reads _state.value and replaces it with a copy, and the helpers handed this ViewModel share
 * loadedRecord, loadedCommitment and loadedEncryptedHeirs with it. The expected order is load,
 * setK2 per heir, verifyKeys, then checkBalance, executePayout, prepareClose or executeClose; each
 * of those four returns early while allVerified is false.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.CloseReportStore
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.EmergencyExitLogEntity
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirCrypto
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.PayoutCalculator

// ViewModel вкладки наследников: проверка ключей K2, расчёт claim, выплата и
// закрытие контракта. Ключи — только в RAM, обнуляются после использования.
class HeirsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Immutable snapshot the screen renders. k2Inputs and verified are indexed like heirs, and
     * setK2 ignores an index past the end of k2Inputs, so both lists must already be sized to the
     * heir list before any key is typed. The defaults describe a loading screen with no vault.
     */
    data class HeirsState(
        val isLoading: Boolean = true,
        val hasVault: Boolean = false,
        val isMode2: Boolean = false,
        val isF2Hard: Boolean = false,
        val isLegacy: Boolean = false,
        val scheme: Int = 0,
        val ownerReceives: Boolean = false,
        val vaultIdHash: String = "",
        val hasEncryptedHeirs: Boolean = false,
        val heirs: List<HeirInfo> = emptyList(),
        val k2Inputs: List<String> = emptyList(),   // hex по индексу входа
        val verified: List<Boolean?> = emptyList(), // null=не проверено / true / false
        val allVerified: Boolean = false,
        // кворум: сколько входов из N достаточно (0 = все).
        val quorumRequired: Int = 0,
        val isProcessing: Boolean = false,
        val processingKind: String? = null,      // "claim" | "close"
        val closeByTermEnd: Boolean = false,     // term_end уже наступил
        val successMessage: String? = null,
        val vaultAddress: String? = null,
        val distributionPreview: List<String> = emptyList(),
        val errorMessage: String? = null,
        val vaultBalanceText: String? = null,    // «N XMR»
        val vaultUnlocked: Long = 0L,
        val balanceLoading: Boolean = false,
        val claimParticipants: List<PayoutCalculator.Participant> = emptyList(),
        val claimReason: String? = null,
        val lastTxHash: String? = null,
        // расчёт на закрытие.
        val closePlanRows: List<String> = emptyList(),
        val closePlanTotal: String? = null,
        val closePlanNote: String? = null,
        val showCloseConfirm: Boolean = false,
        val showFreshFundsWait: Boolean = false, // диалог ожидания свежих средств
    )

    /**
     * Internal rather than private so that helpers in the same module, which receive this
     * ViewModel, can publish into it, while the screen only sees the read-only state below.
     */
    internal val _state = MutableStateFlow(HeirsState())
    val state: StateFlow<HeirsState> = _state.asStateFlow()

    /**
     * These are internal and never assigned in this class. An empty string or a null record means
     * nothing is loaded, which deriveVaultAccess, saveReport and the operations below treat as an
     * error or as a missing id.
     */
    internal var loadedRecord: VaultRecordEntity? = null
    internal var loadedCommitment: String = ""
    internal var loadedEncryptedHeirs: String = ""

    // Строки интерфейса на языке пользователя; до загрузки языка — русские.
    internal fun vmStrings(): Strings.Bundle = cachedBundle
    /**
     * Declared before both init blocks, so it is already initialised when they run, because Kotlin
     * runs initialisers and init blocks in text order.
     */
    private var cachedBundle: Strings.Bundle = Strings.forLang("ru")

    init {
        // Runs on viewModelScope after construction, so any message produced before the language
        // lookup finishes, or after it throws, uses the Russian bundle.
        viewModelScope.launch {
            try {
                cachedBundle = Strings.forLang(LocaleProvider.getLang())
            } catch (e: Exception) { }
        }
    }

    init {
        // Starts loading immediately, so the screen begins in the default isLoading state until
        // the load path replaces it.
        load()
    }

    // Текст ошибки для экрана: повторная трата — понятное сообщение,
    // сетевые ошибки — с исходной причиной.
    internal fun netAware(raw: String?): String {
        // Null maps to an empty string, so callers can assign the result without a null check.
        if (raw == null) return ""
        // Matches fixed Russian fragments of raw error text; either one is replaced by the
        // localised fresh-funds message, and the raw text is dropped.
        if (raw.contains("все зрелые выходы уже потрачены") ||
                raw.contains("повторная трата невозможна")) {
            return vmStrings().closeFreshFundsErr
        }
        // Network errors keep the raw cause after a blank line, for example raw "timeout" becomes
        // netNoLink followed by "\n\n[timeout]"; any other text passes through unchanged.
        if (HeirPayoutService.isNetworkError(raw)) return vmStrings().netNoLink + "\n\n[" + raw + "]"
        return raw
    }

    // Короткий идентификатор хранилища для отчётов: первые 8 байт SHA-256 в hex.
    internal fun vaultIdOf(commitment: String): String = try {
        // Eight digest bytes become 16 hex characters; "%02x" on a Byte prints negative bytes as
        // their unsigned value, so -1 becomes "ff". Any exception yields an empty id.
        MessageDigest.getInstance("SHA-256")
            .digest(commitment.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }
    } catch (e: Exception) { "" }

    /**
     * Expression-bodied try: a failing store or hash is swallowed, and the report is saved with an
     * empty id when no commitment is loaded.
     */
    internal fun saveReport(kind: String, ok: Boolean, message: String) = try {
        val idHash = if (loadedCommitment.isNotEmpty()) vaultIdOf(loadedCommitment) else ""
        CloseReportStore.save(getApplication(), idHash, kind, ok, message)
    } catch (e: Exception) { /* сбой отчёта не мешает операции */ }

    /**
     * Fire-and-forget. On failure the whole state is replaced, which drops typed keys and
     * verification, and the "Error:" prefix is not localised.
     */
    fun load() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { loadRecord() }
            } catch (e: Exception) {
                _state.value = HeirsState(isLoading = false, errorMessage = "Error: ${e.message}")
            }
        }
    }

    /**
     * Suspend and only called from load, inside Dispatchers.IO.
     */
    private suspend fun loadRecord() {
        // The open record, its heirs (addresses read at use) and the quorum threshold.
        LoadHeirsCoroutine(this).execute()
    }

    // ─── Ввод K2 (сбрасывает проверку и расчёт claim) ───
    fun setK2(index: Int, value: String) {
        // Reads a snapshot and writes one copy. Input is trimmed and lowercased before storing,
        // and an index outside the list is silently ignored.
        val s = _state.value
        val inputs = s.k2Inputs.toMutableList().also { if (index < it.size) it[index] = value.trim().lowercase() }
        // Editing any key clears that key's check and allVerified, and drops the computed claim,
        // so verifyKeys must run again before a payout is possible.
        val ver = s.verified.toMutableList().also { if (index < it.size) it[index] = null }
        _state.value = s.copy(k2Inputs = inputs, verified = ver, allVerified = false,
            claimParticipants = emptyList(), claimReason = null)
    }

    /** Проверка введённых K2 по их хешам: нужны все входы (кворум 0) или не
     *  меньше кворума. При успехе — расчёт доступной выплаты и долей. */
    fun verifyKeys() {
        val s = _state.value
        // With no heirs the state is left untouched, including any earlier allVerified value.
        if (s.heirs.isEmpty()) return
        // One tri-state result per heir: null for an empty input or an unknown stored hash, false
        // for hex that does not parse to exactly 16 bytes or whose SHA-256 differs, true on a
        // match.
        val results = s.heirs.mapIndexed { i, h ->
            val hex = s.k2Inputs.getOrNull(i)?.trim().orEmpty()
            if (hex.isEmpty()) null
            else {
                val k2 = HeirCrypto.fromHex(hex)
                when {
                    // Checked before the missing-hash case, so a malformed key is false even when
                    // its hash is unknown.
                    k2 == null || k2.size != 16 -> false
                    h.k2Hash.isEmpty() -> null      // хеш не знаем — проверить нельзя
                    else -> HeirCrypto.sha256Hex(k2) == h.k2Hash
                }
            }
        }
        // Example: quorumRequired 2 with results [true, null, true] gives 2 >= 2, so verified.
        // With quorum 0 the same list fails, because the null is not true.
        val verified = if (s.quorumRequired > 0) {
            results.count { it == true } >= s.quorumRequired
        } else {
            results.isNotEmpty() && results.all { it == true }
        }

        var participants = emptyList<PayoutCalculator.Participant>()
        var reason: String? = null
        // A claim is only computed for a verified, still-open record; otherwise participants stay
        // empty, which makes executePayout return early.
        if (verified) {
            val rec = loadedRecord
            if (rec != null && !rec.isClosed) {
                try {
                    // Time is passed in seconds, the same unit prepareClose uses when comparing
                    // termEnd.
                    val nowSec = System.currentTimeMillis() / 1000
                    val claim = PayoutCalculator.calculateClaim(
                        PayoutCalculator.ScheduleInput(
                            rec.payoutType, rec.payoutPercent, rec.totalDeposited,
                            rec.totalClaimed, rec.termEnd, rec.nextPayout, rec.payoutInterval, nowSec
                        )
                    )
                    // When canClaim is false, participants stay empty but claim.reason is still
                    // stored for display.
                    if (claim.canClaim) {
                        val base = s.heirs.map {
                            PayoutCalculator.ParticipantShare(it.name, it.address, it.proportionBp, false)
                        }
                        // владелец получает долю по регулярной раскладке, если это включено
                        val ownerUse = PasRuntimeMigrator.ownerAddressAtUse(getApplication(), rec)
                        // The owner share is taken from the regularBps list at position heirCount,
                        // right after the heirs; a shorter list gives 0. For example, with
                        // heirCount 2 the owner uses element 2.
                        val owner = if (rec.ownerReceives == 1 &&
                            ownerUse.address.isNotEmpty()) {
                            listOf(
                                PayoutCalculator.ParticipantShare(
                                    "",
                                    ownerUse.address,
                                    PayoutCalculator.regularBps(
                                        rec.heirCount, true, rec.heirsScheme, rec.heirsPercent
                                    ).getOrElse(rec.heirCount) { 0 },
                                    true
                                )
                            )
                        } else emptyList()
                        // Heirs come first and the owner entry last, in that order, when passed to
                        // splitByBp.
                        participants = PayoutCalculator.splitByBp(claim.amount, base + owner)
                    }
                    reason = claim.reason
                } catch (e: Exception) {
                    // Any calculation exception becomes a preview reason with its message in place
                    // of %s; participants stay empty.
                    reason = vmStrings().heirsReasonPreview.replace("%s", e.message ?: "")
                }
            } else if (rec != null && rec.isClosed) {
                // Verified keys on a closed record yield only the closed reason.
                reason = vmStrings().heirsReasonClosed
            }
        }
        // Written as a copy of the snapshot taken on entry, so it replaces whatever state held at
        // that moment.
        _state.value = s.copy(verified = results, allVerified = verified,
            claimParticipants = participants, claimReason = reason)
    }

    // доли наследников
    private fun heirSharesOf(): List<PayoutCalculator.ParticipantShare> =
        _state.value.heirs.map {
            // Same heir list as verifyKeys builds. The last argument is false here and true only
            // on the owner entry.
            PayoutCalculator.ParticipantShare(it.name, it.address, it.proportionBp, false)
        }

    // Доли закрытия: наследники плюс владелец, если он получает выплаты.
    internal fun closeSharesOf(): List<PayoutCalculator.ParticipantShare> {
        // Mirrors the owner logic in verifyKeys but tolerates a null loadedRecord by returning
        // heir shares only.
        val base = heirSharesOf()
        val rec = loadedRecord
        val ownerUse = if (rec != null) PasRuntimeMigrator.ownerAddressAtUse(
            getApplication(), rec
        ) else null
        val owner = if (rec != null && rec.ownerReceives == 1 &&
            ownerUse != null && ownerUse.address.isNotEmpty()) {
            // Same lookup as in verifyKeys: owner share at index heirCount of regularBps,
            // otherwise 0.
            val ownerPct = PayoutCalculator.regularBps(
                rec.heirCount, true, rec.heirsScheme, rec.heirsPercent
            ).getOrElse(rec.heirCount) { 0 }
            listOf(
                PayoutCalculator.ParticipantShare(
                    "",
                    ownerUse.address,
                    ownerPct,
                    true
                )
            )
        } else emptyList()
        return base + owner
    }

    /** Ключ хранилища из проверенных K2 → [spendKey, viewKey, адрес хранилища].
     *  Все K2 (кворум 0) — через K_heirs; кворум — через восстановление по M входам.
     *  Ключ хранилища обнуляется сразу после вывода ключей. */
    internal fun deriveVaultAccess(): Triple<ByteArray, ByteArray, String>? {
        // Every failure path clears isProcessing and sets errorMessage before returning null, so
        // callers only need to stop on null.
        val db = SecureDatabase.getInstance()
        if (db == null || loadedEncryptedHeirs.isEmpty()) {
            _state.value = _state.value.copy(isProcessing = false,
                errorMessage = vmStrings().heirsErrHeirsEmpty)
            return null
        }
        // Keyed by heir.index rather than list position, and filled only from inputs marked true
        // by verifyKeys.
        val entered = mutableMapOf<Int, ByteArray>()   // индекс входа → K2
        _state.value.heirs.forEachIndexed { i, heir ->
            if (_state.value.verified.getOrNull(i) == true) {
                // Unparsable hex is skipped here rather than reported, so it simply reduces the
                // count checked next.
                HeirCrypto.fromHex(_state.value.k2Inputs.getOrNull(i).orEmpty())
                    ?.let { entered[heir.index] = it }
            }
        }
        val useShamir = _state.value.quorumRequired > 0   // k-of-n
        // Threshold is the quorum when one is set, otherwise every heir. Example: 3 heirs, quorum
        // 0 and two verified keys gives 2 < 3, so an error.
        if (entered.size < (if (useShamir) _state.value.quorumRequired else _state.value.heirs.size)) {
            _state.value = _state.value.copy(isProcessing = false,
                errorMessage = vmStrings().heirsErrNotAllKeys)
            return null
        }
        // Sorted by heir index so deriveKHeirs always receives the keys in index order.
        val k2Inputs = entered.entries.sortedBy { it.key }.map { it.value }
        val heirsBlob = HeirCrypto.fromHex(loadedEncryptedHeirs)
        // The quorum path passes the index-to-key map plus the total heir count; the all-keys path
        // first derives a wrap key from the ordered keys.
        val keyK = if (useShamir) {
            heirsBlob?.let { HeirCrypto.decryptVaultKeyQuorum(it, entered, _state.value.heirs.size) }
        } else {
            val wrapKey = HeirCrypto.deriveKHeirs(k2Inputs)
            val decrypted = heirsBlob?.let { HeirCrypto.decryptVaultKeyForHeirs(it, wrapKey) }
            MemoryGuard.zeroize(wrapKey)   // wrapKey — ключ обёртки ключа хранилища
            decrypted
        }
        // Anything other than a 32-byte vault key, including a missing blob or failed decryption,
        // is rejected.
        if (keyK == null || keyK.size != 32) {
            _state.value = _state.value.copy(isProcessing = false,
                errorMessage = vmStrings().heirsErrVaultKey)
            return null
        }
        val spend = ByteArray(32)
        NativeBridge.pvMoneroDeriveSpendKey(keyK, spend)
        val view = ByteArray(32)
        NativeBridge.pvMoneroDeriveViewKey(keyK, view)
        // Fixed 100-byte buffer; the native call returns the written length, and zero or below
        // means failure.
        val addrBuf = ByteArray(100)
        val addrLen = NativeBridge.pvMoneroAddressFromKeys(spend, view, addrBuf)
        if (addrLen <= 0) {
            MemoryGuard.zeroize(keyK)
            MemoryGuard.zeroize(spend)
            _state.value = _state.value.copy(isProcessing = false, errorMessage = vmStrings().heirsErrAddress)
            return null
        }
        // The address is decoded from only the first addrLen bytes. The spend and view arrays go
        // to the caller, whose Ref holders zero them in finally.
        val address = String(addrBuf, 0, addrLen, Charsets.UTF_8)
        MemoryGuard.zeroize(keyK)   // ключ хранилища сразу в ноль
        return Triple(spend, view, address)
    }

    // ─── Баланс vault ───
    fun checkBalance() {
        // Does nothing until keys are verified. The loading flag is set before the coroutine
        // starts, so the screen reacts at once.
        if (!_state.value.allVerified) return
        _state.value = _state.value.copy(balanceLoading = true)
        viewModelScope.launch {
            // Ref.ObjectRef holders let the IO body hand back the derived keys, so the finally
            // block can zero them even when the body throws.
            val sk = Ref.ObjectRef<ByteArray?>()
            val vk = Ref.ObjectRef<ByteArray?>()
            try {
                withContext(Dispatchers.IO) {
                    // Address and balance; both keys are zeroed in finally, even if something throws.
                    checkBalanceBody(sk, vk)
                }
            } catch (e: Exception) {
                // Unlike netAware, a network error here shows only netNoLink, without the raw
                // cause.
                val msg = if (HeirPayoutService.isNetworkError(e.message))
                    vmStrings().netNoLink
                else (vmStrings().heirsErrBalance.replace("%s", e.message ?: ""))
                _state.value = _state.value.copy(errorMessage = msg, balanceLoading = false)
            } finally {
                sk.element?.let { MemoryGuard.zeroize(it) }
                vk.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    // ─── Выплата наследникам ───
    fun executePayout() {
        // This snapshot carries the claimParticipants that the payout uses, even if the state
        // changes afterwards.
        val s = _state.value
        // Requires both verified keys and a computed claim; verifyKeys leaves participants empty
        // when nothing can be claimed.
        if (!s.allVerified || s.claimParticipants.isEmpty()) return
        _state.value = s.copy(isProcessing = true, processingKind = "claim",
            successMessage = null, errorMessage = null)
        viewModelScope.launch {
            val viewKey = Ref.ObjectRef<ByteArray?>()
            val spendKey = Ref.ObjectRef<ByteArray?>()
            try {
                withContext(Dispatchers.IO) {
                    val db = SecureDatabase.getInstance()
                    val rec = loadedRecord
                    // A missing database or record ends with the session-expired message and no
                    // report.
                    if (db == null || rec == null) {
                        _state.value = _state.value.copy(isProcessing = false,
                            errorMessage = vmStrings().heirsSessionExpired)
                        return@withContext
                    }
                    // On null, deriveVaultAccess has already set the error and cleared
                    // isProcessing. Uses claimParticipants from the snapshot taken before
                    // processing started.
                    ExecutePayoutBlock(this@HeirsViewModel, spendKey, viewKey, s).run()
                }
            } catch (e: Exception) {
                // Failures are saved as a "payout" report first and then shown with an English
                // prefix.
                saveReport("payout", false, "Payout failed: " + e.message)
                _state.value = _state.value.copy(isProcessing = false,
                    errorMessage = "Payout failed: " + e.message)
            } finally {
                // Runs on success, failure and early return alike; a holder left null is skipped.
                viewKey.element?.let { MemoryGuard.zeroize(it) }
                spendKey.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    // ─── Подготовка закрытия: свежие средства и план распределения остатка ───
    fun prepareClose() {
        val s = _state.value
        if (!s.allVerified) return
        val rec = loadedRecord
        // A missing record gives termEnd 0, which never counts as ended.
        val termEnd = rec?.termEnd ?: 0L
        // closeByTermEnd is fixed here from the current time in seconds. Example: termEnd 1000 and
        // now 2000 gives true.
        _state.value = s.copy(isProcessing = true, processingKind = "close",
            closeByTermEnd = termEnd > 0 &&
                termEnd <= System.currentTimeMillis() / 1000,
            successMessage = null, errorMessage = null, showCloseConfirm = false)
        viewModelScope.launch {
            val viewKey = Ref.ObjectRef<ByteArray?>()
            val spendKey = Ref.ObjectRef<ByteArray?>()
            try {
                withContext(Dispatchers.IO) {
                    val db = SecureDatabase.getInstance()
                    // Uses the rec captured before launch, not a fresh read of loadedRecord.
                    if (db == null || rec == null) {
                        _state.value = _state.value.copy(isProcessing = false,
                            errorMessage = vmStrings().heirsSessionExpired)
                        return@withContext
                    }
                    // Plan from the chain funds, after the fresh-funds gate.
                    PrepareCloseCoroutine(this@HeirsViewModel, spendKey, viewKey).execute()
                }
            } catch (e: Exception) {
                // Failures are saved as a "close_plan" report and shown with an English prefix.
                saveReport("close_plan", false, "Plan failed: " + e.message)
                _state.value = _state.value.copy(isProcessing = false,
                    errorMessage = "Plan failed: " + e.message)
            } finally {
                viewKey.element?.let { MemoryGuard.zeroize(it) }
                spendKey.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    fun dismissCloseConfirm() {
        // Only hides the dialog; the computed close plan stays in state.
        _state.value = _state.value.copy(showCloseConfirm = false)
    }

    /**
     * Есть ли свежие средства в хранилище. Ожидающие пополнения (txType 1,
     * status 1), найденные среди входящих по сумме, помечаются подтверждёнными.
     * Свежие — заблокированный баланс либо ожидающее пополнение за последние 3 ч.
     * Любой сбой — false.
     */
    internal suspend fun hasFreshFunds(stFresh: MoneroConfigPublisher.FundsStatus?): Boolean {
        return try {
            val db = SecureDatabase.getInstance()
            val commitment = loadedRecord?.commitment
            // Returning false inside the try exits the whole function, not just the try
            // expression.
            if (db == null || commitment == null) return false
            // As a side effect, pending deposits are matched to chain incoming entries before
            // freshness is decided.
            if (stFresh != null) {
                val pending = db.txHistoryDao().getAllByCommitment(commitment)
                    .filter { it.txType == 1 && it.status == 1 }
                if (pending.isNotEmpty()) {
                    val incoming = stFresh.incoming.toMutableList()
                    for (tx in pending) {
                        // Matching is by exact amount, and each incoming entry is removed once
                        // used. Example: pending amounts [5, 5] with incoming [5] confirms only
                        // the first row.
                        val idx = incoming.indexOfFirst { it.amountPiconero == tx.amount }
                        if (idx < 0) continue
                        val inc = incoming.removeAt(idx)
                        try {
                            // Each row update is attempted on its own; a failure leaves that row
                            // pending and the loop continues.
                            db.txHistoryDao().updateStatus(tx.id, TxHistoryEntity.STATUS_CONFIRMED, tx.txHash, inc.block)
                            PvLog.log(
                                "HEIRS",
                                "b243: broadcast-пополнение " + tx.amount +
                                    " piconero подтверждено цепью (блок " + inc.block +
                                    ") — строка закрыта"
                            )
                        } catch (e: Exception) { }
                    }
                }
            }
            // Any locked balance counts as fresh at once.
            if (stFresh != null && stFresh.lockedPiconero > 0L) return true
            // Three hours in milliseconds is 10,800,000, compared against each row's timestamp.
            val since = System.currentTimeMillis() - 3 * 60 * 60 * 1000L
            // Re-reads the rows after the updates above, so rows just confirmed no longer count as
            // fresh.
            db.txHistoryDao().getAllByCommitment(commitment)
                .any { it.txType == 1 && it.status == 1 && it.timestamp >= since }
        } catch (e: Exception) {
            false
        }
    }

    fun dismissFreshFundsWait() {
        // Only hides the dialog; it changes nothing else.
        _state.value = _state.value.copy(showFreshFundsWait = false)
    }

    // ─── Закрытие контракта: доли наследникам и владельцу ───
    fun executeClose() {
        val s = _state.value
        // Same entry guard and state reset as prepareClose, but closeByTermEnd is left as it was.
        if (!s.allVerified) return
        _state.value = s.copy(isProcessing = true, processingKind = "close",
            successMessage = null, errorMessage = null, showCloseConfirm = false)
        viewModelScope.launch {
            val viewKey = Ref.ObjectRef<ByteArray?>()
            val spendKey = Ref.ObjectRef<ByteArray?>()
            try {
                withContext(Dispatchers.IO) {
                    val db = SecureDatabase.getInstance()
                    // Unlike prepareClose, the record is read fresh on the IO thread.
                    val rec = loadedRecord
                    if (db == null || rec == null) {
                        _state.value = _state.value.copy(isProcessing = false,
                            errorMessage = vmStrings().heirsSessionExpired)
                        return@withContext
                    }
                    // Marks the record closed and wipes the stored keys on success.
                    executeCloseBody(spendKey, viewKey, s)
                }
            } catch (e: Exception) {
                // Failures are saved as a "close_execute" report and shown with an English prefix.
                saveReport("close_execute", false, "Close failed: " + e.message)
                _state.value = _state.value.copy(isProcessing = false,
                    errorMessage = "Close failed: " + e.message)
            } finally {
                viewKey.element?.let { MemoryGuard.zeroize(it) }
                spendKey.element?.let { MemoryGuard.zeroize(it) }
            }
        }
    }

    // аудит-запись выполненной операции в журнал экстренного выхода
    internal suspend fun logAudit(
        db: SecureDatabase,
        code: String,
        batch: HeirPayoutService.BatchResult,
    ) {
        try {
            // Details JSON is assembled by hand from the current state; ownerReceives prints as
            // true or false and total comes from the batch.
            db.emergencyExitLogDao().insert(
                EmergencyExitLogEntity(
                    0L,
                    loadedCommitment,
                    5,                                      // Emergency Exit tier
                    code,
                    System.currentTimeMillis(),
                    "{\"heirs\":${_state.value.heirs.size},\"scheme\":${_state.value.scheme},"
                        + "\"ownerReceives\":${_state.value.ownerReceives},\"mode\":\"executed\","
                        + "\"total\":${batch.totalPiconero}}",
                    batch.txHash,
                )
            )
        } catch (e: Exception) { /* аудит-запись не ломает выплату */ }
    }

    fun retry() {
        // Resets every field, including typed keys and verification, before reloading.
        _state.value = HeirsState(isLoading = true)
        load()
    }
}

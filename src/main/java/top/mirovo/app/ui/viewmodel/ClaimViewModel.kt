package top.mirovo.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.KeyRetriever
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.payout.PayoutCalculator
import top.mirovo.security.session.LockEventBus

/**
 * ViewModel for the Claim Screen.
 *
 * Loads the vault state, clears it when the session locks and reloads it on unlock,
 * and runs the payout for the vault's mode (blind close, chain claim or F2).
 */
class ClaimViewModel(application: Application) : AndroidViewModel(application) {

    data class ClaimState(
        /** False when no vault exists. */
        val hasVault: Boolean = false,

        /** Vault commitment. */
        val commitment: String = "",

        /** Shortened vault address. */
        val vaultAddressShort: String = "---",

        // Financial summary (display-only)
        val totalDeposited: String = "0.0000 XMR",
        val totalClaimed: String = "0.0000 XMR",
        val currentBalance: String = "0.0000 XMR",
        val availableClaim: String = "0.0000 XMR",
        val nextPayoutTime: String = "---",
        val nextPayoutAmount: String = "",
        val canClaim: Boolean = false,
        val isProcessing: Boolean = false,
        val isLoading: Boolean = true,
        val errorMessage: String? = null,
        val sessionLocked: Boolean = false,

        // Post-claim success message (null when no claim executed)
        val successMessage: String? = null,

        // Latest payout tx_hash
        val txHash: String? = null,

        // Block height of the latest payout transaction
        val blockHeight: Long? = null,

        // Amount received in the latest payout transaction
        val claimAmountReceived: String? = null,

        // F2 payout mode
        val f2Mode: Boolean = false,

        // Chain Claim mode
        val chainSubmode: Boolean = false,

        // Blind Vault mode
        val blindVault: Boolean = false,

        // Blind Close mode
        val blindCloseMode: Boolean = false,

        // F2 Payout Plan participants
        val f2Participants: List<PayoutCalculator.Participant> = emptyList(),

        // Payout plan reason
        val planReason: String? = null,

        // Term info
        val termEndTime: String = "---",

        // On-chain claim status and due time, grace plan, F2 attack signals (slot, hit time)
        val claimInfo: ClaimInfo? = null,
        val condition: Condition? = null,
        val plan: Plan? = null,
        val planRemainingSec: Long = 0L,
        val planTotalSec: Long = 0L,
        val f2Signals: List<Pair<Int, Long?>> = emptyList()
    )

    data class ClaimInfo(val statusName: String, val dueTime: String) {
        fun claimStatusName() = statusName
        fun formatDueTime() = dueTime
    }
    data class Condition(val formattedGraceRemaining: String, val formattedHeartbeat: String, val ownerName: String)
    data class Plan(val aliveOverrideSec: Long)

    /**
     * This is internal so code in the same module can write state, while the UI only sees the
     * read-only state.
     */
    internal val _state = MutableStateFlow(ClaimState())
    val state: StateFlow<ClaimState> = _state.asStateFlow()

    override fun onCleared() {
        /**
         * This is removed before super.onCleared so no lock event reaches a cleared ViewModel.
         */
        LockEventBus.events.removeObserver(claimLockObserver)
        super.onCleared()
    }

    /**
     * Maps known error texts to friendly localized messages; any other text is
     * returned unchanged.
     */
    internal suspend fun netAware(raw: String?): String? {
        // Null passes through as null, and callers treat that as "no mapping".
        if (raw == null) return null
        // Funds whose outputs are not yet spendable on the Monero network.
        if (raw.contains("все зрелые выходы уже потрачены") ||
            raw.contains("повторная трата невозможна")) {
            val fundsErr = try { Strings.forLang(top.mirovo.app.ui.i18n.LocaleProvider.getLang()).closeFreshFundsErr }
                          catch (_: Exception) {
                              "Операция пока невозможна: свежие средства ещё не подтвердились в сети Монеро. " +
                              "Подождите около 20 минут (10 блоков) и повторите — средства в безопасности."
                          }
            return fundsErr
        }
        // Anything that is not a network error is returned unchanged.
        if (!top.mirovo.security.heir.HeirPayoutService.isNetworkError(raw)) return raw
        val netNoLink = try {
            top.mirovo.app.ui.i18n.Strings.forLang(top.mirovo.app.ui.i18n.LocaleProvider.getLang()).netNoLink
        } catch (_: Exception) { "" }
        // A blank or failed bundle lookup falls back to the built-in text.
        val friendly = if (netNoLink.isNotBlank()) netNoLink else {
            "Нет связи с сетью Monero. Восстановите подключение к интернету и повторите попытку — " +
                "средства хранилища в безопасности."
        }
        // Append the raw detail below the friendly message.
        return "$friendly\n\n[$raw]"
    }

    /**
     * Lock-aware observer: on session lock, clears all vault state from the ViewModel.
     */
    private val claimLockObserver = Observer<LockEventBus.LockEvent> { ev ->
        when (ev) {
            is LockEventBus.LockEvent.Locked -> {
                // This replaces the whole state, not a copy, so commitment, balances and any
                // successMessage are dropped on lock. Because successMessage becomes null, the
                // reload on unlock is not stopped by the guard in loadAndPreview.
                _state.value = ClaimState(isLoading = false, sessionLocked = true)
            }
            is LockEventBus.LockEvent.Unlocked -> {
                // After unlock, reload vault data
                loadAndPreview()
            }
            else -> Unit
        }
    }

    /**
     * The device locale is captured once at construction. SimpleDateFormat instances are not
     * thread-safe, so use this from one thread at a time.
     */
    internal val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())

    /**
     * Kotlin runs initializers in textual order, so _state, claimLockObserver and dateFormat must
     * stay declared above this block or they are still null when it runs.
     */
    init {
        // observeForever ignores lifecycle, so the matching removeObserver in onCleared is the
        // only thing that detaches this ViewModel from the bus. LiveData requires this call on the
        // main thread.
        LockEventBus.events.observeForever(claimLockObserver)
        loadAndPreview()
    }

    /**
     * Load vault info and build a payout preview; the loading work runs on
     * Dispatchers.IO.
     */
    fun loadClaimInfo() = loadAndPreview()

    fun loadAndPreview() {
        viewModelScope.launch {
            // Once a claim has succeeded, reloads are skipped so the success message and txHash
            // stay on screen.
            if (_state.value.successMessage != null) return@launch // Claim already completed
            // A reload while a payout runs would clear isProcessing and let a second payout start.
            if (_state.value.isProcessing) return@launch
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            try {
                // Loading runs off the main thread. Exceptions thrown there propagate back to the
                // catch below.
                withContext(Dispatchers.IO) { loadAndPreviewWork(this@ClaimViewModel) }
            } catch (e: Exception) {
                // A failed load resets to a fresh state with an empty commitment, so executeClaim
                // returns early until a later load succeeds.
                _state.value = ClaimState(
                    isLoading = false,
                    errorMessage = "Error: ${e.message}"
                )
            }
        }
    }

    /**
     * Execute the payout for the vault's mode.
     *
     * Mode branches:
     *   - Blind Close: [executeBlindClose].
     *   - Chain Claim: [executeChainClaim].
     *   - F2: [executeF2Claim] when plan participants exist; otherwise an error
     *     message points to closing the vault.
     */
    fun executeClaim() {
        if (_state.value.commitment.isEmpty()) return // No vault loaded
        if (!_state.value.canClaim) return // Nothing claimable
        if (_state.value.successMessage != null) return // Already claimed
        if (_state.value.isProcessing) return // A payout is already running
        viewModelScope.launch {
            // Results of an earlier attempt are cleared so a failed retry cannot show a stale
            // txHash or amount.
            _state.value = _state.value.copy(
                isProcessing = true, errorMessage = null,
                successMessage = null, txHash = null,
                blockHeight = null, claimAmountReceived = null
            )
            try {
                // A null database throws here and is caught below as "Error: Database not open".
                val db = SecureDatabase.getInstance()
                    ?: throw IllegalStateException("Database not open")

                // BLIND CLOSE MODE
                if (_state.value.blindCloseMode) {
                    executeBlindClose(db)
                    return@launch
                }

                // CHAIN CLAIM MODE
                if (_state.value.chainSubmode) {
                    executeChainClaim(db)
                    return@launch
                }

                // F2 mode check
                if (_state.value.f2Participants.isEmpty()) {
                    // With no F2 participants, nothing is sent and the user is pointed to closing
                    // the vault instead.
                    _state.value = _state.value.copy(
                        isProcessing = false,
                        errorMessage = "Выплата этой конфигурации выполняется через закрытие хранилища " +
                                "(Спасение средств)"
                    )
                    return@launch
                }

                executeF2Claim(db)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isProcessing = false,
                    errorMessage = "Error: ${e.message}"
                )
            }
        }
    }

    /**
     * Blind Close execution: transfers the funds and records the close via
     * [markBlindClosed].
     */
    private suspend fun executeBlindClose(db: SecureDatabase) = withContext(Dispatchers.IO) {
        val res = runVaultPayout(close = true)

        if (res.success) {
            val record = db.vaultRecordDao().getAllOpen().firstOrNull()
            // With no active vault record, the transfer still counts as success, but no paid-out
            // flag or history row is written.
            if (record != null) markBlindClosed(db, record, res.txHash)

            _state.value = _state.value.copy(
                isProcessing = false,
                isLoading = false,
                successMessage = "Средства успешно переведены на " +
                    "указанный Вами кошелёк (адрес: ${res.destinationAddress.take(16)}...)." +
                    (if (!res.txHash.isNullOrBlank()) "\n\nTxID: ${res.txHash}" else ""),
                txHash = res.txHash ?: ""
            )

            // Clear stored keys after a successful close
            try { KeyRetriever(getApplication()).clearStoredKeys() } catch (_: Exception) {}
        } else {
            // Clear stored keys on failure as well
            try { KeyRetriever(getApplication()).clearStoredKeys() } catch (_: Exception) {}

            val raw = res.statusMessage
            val netFriendly = netAware(raw)
            val needMoreFunds = try {
                Strings.forLang(LocaleProvider.getLang()).closeNeedMoreFundsErr
            } catch (_: Exception) {
                "Операция пока невозможна: свежие средства ещё не подтвердились в сети Монеро. " +
                "Подождите около 20 минут (10 блоков) и повторите — средства в безопасности."
            }
            val isInsufficientFunds = raw.contains("недостаточно средств") ||
                raw.contains("вос убить средства") ||
                raw.contains("Чтобы продолжить")
            val isNoNetwork = raw.contains("no network") || raw.contains(":4502")
            val isFundsGate = isNoNetwork || raw.contains("все зрелые выходы уже потрачены") ||
                raw.contains("повторная трата невозможна")
            val msg = when {
                // netAware returns something other than raw for network errors and for the two
                // "mature outputs" phrases, so those cases are settled here before the later
                // branches test the same phrases.
                netFriendly != null && netFriendly != raw -> {
                    netFriendly
                }
                // "no unlocked" and the shorter "зрелые выходы" catch immature-funds texts that
                // netAware did not rewrite.
                raw.contains("no unlocked") || raw.contains("зрелые выходы") || (isInsufficientFunds && isFundsGate) -> {
                    needMoreFunds
                }
                isInsufficientFunds -> {
                    "Недостаточно средств для завершения операции. " +
                    "Пополните адрес хранилища и попробуйте еще раз. " +
                    "Сбросьте номер входящих платежей при вводе хеша транзакции."
                }
                else -> {
                    "Не удалось перевести средства: ${res.statusMessage}.\n\n" +
                    "Сбросьте номер входящих платежей, если хотите " +
                    "продолжить использование сервиса."
                }
            }

            _state.value = _state.value.copy(
                isProcessing = false,
                errorMessage = msg
            )
        }
    }

    internal suspend fun markBlindClosed(db: SecureDatabase, record: VaultRecordEntity, txHash: String?) {
        // Mark the vault as paid out
        val updated = record.copy(
            isClosed = true
        )
        // Unlike the chain and F2 paths, blind close does not advance the schedule.
        db.vaultRecordDao().upsert(updated)

        // Record the payout in tx history and the emergency exit log
        db.txHistoryDao().insert(
            TxHistoryEntity(
                commitment = record.commitment,
                txHash = txHash ?: "",
                txType = 7,
                amount = 0L,
                status = TxHistoryEntity.STATUS_CONFIRMED,
                timestamp = System.currentTimeMillis(),
                blockHeight = 0,
                error = null
            )
        )
        // The audit row is best-effort. Its failure does not undo the paid-out flag or the history
        // row.
        try {
            db.emergencyExitLogDao().insert(
                top.mirovo.security.db.entity.EmergencyExitLogEntity(
                    commitment = record.commitment,
                    stage = 5,
                    action = "blind_close_executed",
                    timestamp = System.currentTimeMillis(),
                    details = "{\"mode\":\"blind_close\",\"vm\":5}",
                    txHash = txHash
                )
            )
        } catch (_: Exception) {
            // Audit logging is best-effort
        }
        try { KeyRetriever(getApplication()).clearStoredKeys() } catch (_: Exception) {}
    }

    /**
     * Chain Claim execution: signs and broadcasts the payout and records it.
     */
    private suspend fun executeChainClaim(db: SecureDatabase) = withContext(Dispatchers.IO) {
        val res = runVaultPayout(close = false)

        if (res.success) {
            val record = db.vaultRecordDao().getAllOpen().firstOrNull()
            if (record != null) {
                val updated = record.copy(
                    totalClaimed = record.totalClaimed + res.totalPiconero,
                    nextPayout = record.nextPayout + record.payoutInterval
                )
                db.vaultRecordDao().upsert(updated)

                db.txHistoryDao().insert(
                    TxHistoryEntity(
                        commitment = record.commitment,
                        txHash = res.txHash ?: "",
                        txType = 7,
                        amount = res.totalPiconero,
                        status = TxHistoryEntity.STATUS_CONFIRMED,
                        timestamp = System.currentTimeMillis(),
                        blockHeight = 0,
                        error = null
                    )
                )
                try {
                    db.emergencyExitLogDao().insert(
                        top.mirovo.security.db.entity.EmergencyExitLogEntity(
                            commitment = record.commitment,
                            stage = 7,
                            action = "chain_claim_executed",
                            timestamp = System.currentTimeMillis(),
                            details = "{\"mode\":\"chain_claim\",\"tier\":7}",
                            txHash = res.txHash
                        )
                    )
                } catch (_: Exception) {
                    // Audit logging is best-effort
                }
            }

            _state.value = _state.value.copy(
                isProcessing = false,
                isLoading = false,
                successMessage = "Транзакция отправлена на блокчейн. " +
                    "TxID: ${res.txHash}",
                txHash = res.txHash ?: ""
            )
        } else {
            // Chain claim failures show statusMessage as is, without the netAware mapping used by
            // the other modes.
            _state.value = _state.value.copy(
                isProcessing = false,
                errorMessage = res.statusMessage
            )
        }
    }

    /**
     * Resolves a string from the bundle of the current language; empty on failure.
     */
    internal suspend fun strB288(f: (Strings.Bundle) -> String): String =
        try {
            f(Strings.forLang(LocaleProvider.getLang()))
        } catch (_: Exception) {
            ""
        }

    /**
     * Execute F2 batch transfer: one tx to all participants.
     */
    private suspend fun executeF2Claim(db: SecureDatabase) = withContext(Dispatchers.IO) {
        // F2ClaimExecution pays, writes the record and history and reloads; a failure leaves its
        // text in errorMessage, which is mapped below.
        F2ClaimExecution(db, this@ClaimViewModel).execute()
        val raw = _state.value.errorMessage
        if (raw != null) {
            val netFriendly = netAware(raw)
            val needMoreFunds = try {
                Strings.forLang(LocaleProvider.getLang()).closeNeedMoreFundsErr
            } catch (_: Exception) {
                "Операция пока невозможна: свежие средства ещё не подтвердились " +
                "в сети Монеро. Подождите около 20 минут (10 блоков) и повторите — средства в безопасности."
            }
            val isInsufficientFunds = raw.contains("недостаточно средств") ||
                raw.contains("вос убить средства") ||
                raw.contains("Чтобы продолжить")
            val isNoNetwork = raw.contains("no network") || raw.contains(":4502")
            val isFundsGate = isNoNetwork || raw.contains("все зрелые выходы уже потрачены") ||
                raw.contains("повторная трата невозможна")
            val msg = when {
                netFriendly != null && netFriendly != raw -> netFriendly
                raw.contains("no unlocked") || raw.contains("зрелые выходы") || (isInsufficientFunds && isFundsGate) -> {
                    needMoreFunds
                }
                isInsufficientFunds -> {
                    "Недостаточно средств для завершения операции. " +
                    "Пополните адрес хранилища и попробуйте еще раз."
                }
                else -> "Не удалось перевести средства: $raw"
            }
            _state.value = _state.value.copy(
                isProcessing = false,
                errorMessage = msg
            )
        }
    }
}

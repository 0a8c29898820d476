/*
 * Builds the dashboard's vault state from the local secure database and app preferences in one
 * pass run from a coroutine. The invoke call first requires an unlocked session and an open
 * database. It then reads the open vault records, healing and re-reading once, and shows one-shot
 * restore notices when there are none. For the first record it derives labels for phase, mode,
 * payout schedule, balances and dates, reuses scan-driven values from the state already shown, and
 * writes a single VaultState into the view model. It also fills the caller's Ref cells so that the
 * caller can read the record's closed flag, publication height, commitment, creation time and
 * schedule input afterwards.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.MoneroBalanceEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.VaultBalanceScanner
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.PayoutCalculator
import top.mirovo.security.session.SessionManager
import top.mirovo.security.session.SetupWatchService

/**
 * Holds the view model and five mutable Ref cells shared with the caller, so values computed here
 * outlive the call without a return value. The cells are written only after a record is found; on
 * the early-return paths they keep whatever the caller put in them.
 */
internal class VaultDataLoadAction (
    private val model: DashboardViewModel,
    private val recordWasClosed: Ref.BooleanRef,
    private val moneroPubHeightForDate: Ref.LongRef,
    private val recordCommitment: Ref.ObjectRef<String?>,
    private val createdAtPrefs: Ref.LongRef,
    private val scheduleForPayout: Ref.ObjectRef<PayoutCalculator.ScheduleInput?>,
) {
    /**
     * The scope is used only for the cancellation check before the final state is built. A
     * cancelled load therefore stops after the schedule input has been stored but before the state
     * is replaced.
     */
    suspend operator fun invoke(scope: CoroutineScope) {

        val sessionUnlocked = SessionManager.isUnlocked()
        val dbOpenFlag = SecureDatabase.isOpen()
        // Both flags are read up front; the open flag is used only in the error text built below
        // when getInstance returns null.
        val db = SecureDatabase.getInstance()

        // Сессия не разблокирована → экран заблокированного входа.
        if (!sessionUnlocked) {
            val strings = top.mirovo.app.ui.i18n.Strings.forLang(top.mirovo.app.ui.i18n.LocaleProvider.getLang())
            PvLog.log("SESSION", "b204: dashboard load while session=${SessionManager.state.value}")
            // A locked session replaces the whole state with a non-syncing state whose error
            // message is the localized locked title, so any vault data shown before is dropped.
            model._state.value = DashboardViewModel.VaultState(isSyncing = false, errorMessage = strings.sessionLockedTitle)
            return
        }
        if (db == null) {
            // Сессия разблокирована, но БД не открыта — показываем ошибку вместо вечной загрузки.
            val st = "Database not open (SecureDatabase.isOpen=${dbOpenFlag}, " +
                "session=UNLOCKED). This indicates a bug in unlock flow — " +
                "SessionManager.unlock likely closed DB via lock() but the dbOpener " +
                "lambda did not reopen it."
            model._state.value = DashboardViewModel.VaultState(isSyncing = false, errorMessage = st)
            return
        }

        val dao = db.vaultRecordDao()
        // A failing DAO read is treated like an empty table, so it leads to the no-vault path
        // rather than to an error; records is a var so it can be reassigned after the heal.
        var records = try {
            dao.getAllOpen()
        } catch (_: Exception) {
            emptyList<VaultRecordEntity>()
        }

        if (records.isEmpty()) {
            // Открытых записей нет — пробуем восстановить закрытую и перечитать список.
            val healedClosed = model.b341ClosedHeal()
            if (healedClosed) {
                records = try {
                    dao.getAllOpen()
                } catch (_: Exception) {
                    emptyList()
                }
            }
            if (records.isEmpty()) {
                // Одноразовые флаги восстановления после удаления: читаем и сразу снимаем.
                val trappedClosed = try {
                    model.getApplication<Application>()
                        .getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
                        .getBoolean("b206_restored_closed", false).also { if (it) model.getApplication<Application>()
                            .getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
                            .edit().remove("b206_restored_closed").apply() }
                } catch (_: Exception) { false }
                val trappedSweep = try {
                    model.getApplication<Application>()
                        .getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
                        .getBoolean("b206_restored_sweep_done", false).also { if (it) model.getApplication<Application>()
                            .getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
                            .edit().remove("b206_restored_sweep_done").apply() }
                } catch (_: Exception) { false }
                // No vault: a fresh state with hasVault false and defaults elsewhere; the Ref
                // cells are left untouched.
                model._state.value = DashboardViewModel.VaultState(
                    hasVault = false,
                    restoredClosedNotice = trappedClosed,
                    restoredSweepDoneNotice = trappedSweep,
                    network = "Monero stagenet",
                    blockHeight = "---",
                )
                return
            }
        }

        // Only the first record of the list is shown. Its isClosed value is still exported to the
        // caller and checked again in the phase below.
        val record = records.first()
        recordWasClosed.element = record.isClosed
        // The sweep flag is keyed per commitment, so each vault has its own; read errors count as
        // not done.
        val sweepDone = try {
            model.getApplication<Application>().getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
                .getBoolean("b339_sweepdone_${record.commitment}", false)
        } catch (_: Exception) { false }

        // Хранилище уже опубликовано, а маркер фазы KIT остался — снимаем маркер и останавливаем watch-сервис.
        try {
            val sp = model.getApplication<Application>().getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
            // Cleanup runs only when the stored phase is exactly KIT and the record has both a
            // txid and a positive height. The three calls then run in order, and any exception is
            // swallowed so the dashboard still loads.
            if (sp.getString("phase", null) == "KIT" &&
                record.moneroPubTxid.isNotBlank() && record.moneroPubHeight > 0L) {
                SetupViewModel.clearPhaseMarker(model.getApplication<Application>())
                SetupViewModel.clearSetupDraft(model.getApplication<Application>())
                SetupWatchService.stop(model.getApplication<Application>())
                PvLog.log("DASHBOARD", "b195: KIT-marker self-heal — хранилище опубликовано " +
                    "(height=${record.moneroPubHeight}), маркер KIT стёрт, watch-сервис остановлен")
            }
        } catch (_: Exception) { /* best-effort, не валим загрузку дашборда */ }

        moneroPubHeightForDate.element = record.moneroPubHeight
        recordCommitment.element = record.commitment

        // Creation time in seconds; 0 means not known yet, which shows an ellipsis and sets
        // createdAtLoading.
        val createdAtTs = VaultMetaPrefs.getCreatedAt(model.getApplication<Application>(), record.commitment)
        createdAtPrefs.element = createdAtTs

        // Payout Mode
        val payoutModeLabel = when (record.payoutType) {
            1 -> "Type A — Proportional"
            2 -> "Type B — Percent (${record.payoutPercent}%)"
            else -> "Unknown"
        }
        // Phase
        val now = System.currentTimeMillis() / 1000
        // Order matters: an unpublished record reads SETUP INCOMPLETE even if it is closed, and
        // CLOSED wins over the time checks. Example: lockEnd 1000, termEnd 5000 and now 3000 give
        // ACTIVE; now equal to termEnd is still ACTIVE.
        val phase = when {
            record.moneroPubTxid.isEmpty() || record.moneroPubHeight <= 0L -> "SETUP INCOMPLETE"
            record.isClosed -> "CLOSED"
            now < record.lockEnd -> "LOCKED"
            now > record.termEnd -> "TERM ENDED"
            else -> "ACTIVE"
        }
        val isTermEnded = phase == "TERM ENDED"
        // Режимы 1/4/5 на цепи v15 без интервала выплат — хранилище без регулярных выплат.
        val eventOnly = (record.vaultMode == 1 || record.vaultMode == 4 || record.vaultMode == 5) &&
            record.chainVersion == 15 && record.payoutInterval <= 0L
        // The sweep txid is looked up only for event-only vaults, so k2SweepPending can be true
        // only for them.
        val k2SweepTx = if (eventOnly) {
            VaultMetaPrefs.getK2SweepTx(model.getApplication<Application>(), record.commitment)
        } else {
            ""
        }
        // True only when the phase is TERM ENDED and a sweep txid is stored for this commitment.
        val k2SweepPending = isTermEnded && phase != "CLOSED" && k2SweepTx.isNotBlank()
        val termEndLabel = if (record.termEnd > 0L) model.dateFormat.format(Date(1000 * record.termEnd)) else "---"
        // A stored mode above 0 is used as is; otherwise payoutType 2 maps to mode 2 and anything
        // else maps to mode 1.
        val vaultMode = if (record.vaultMode > 0) {
            record.vaultMode
        } else if (record.payoutType == 2) {
            2
        } else {
            1
        }

        // If the language lookup throws, the ru bundle is used.
        val modeBundle = try {
            Strings.forLang(LocaleProvider.getLang())
        } catch (_: Exception) {
            Strings.forLang("ru")
        }
        // Chain version 15 and up labels modes 1 to 4. Older chains label only modes 1 and 2, with
        // mode 2 using the F3 legacy text. Any other mode, such as 5, falls to "Mode N". Example:
        // chainVersion 14 with mode 2 gives dashModeF3Legacy.
        val modeLabel = when {
            record.chainVersion >= 15 && vaultMode == 1 -> modeBundle.dashModeF1
            record.chainVersion >= 15 && vaultMode == 2 -> modeBundle.dashModeF2
            record.chainVersion >= 15 && vaultMode == 3 -> modeBundle.dashModeF3
            record.chainVersion >= 15 && vaultMode == 4 -> modeBundle.dashModeF4
            vaultMode == 1 -> modeBundle.dashModeF1Legacy
            vaultMode == 2 -> modeBundle.dashModeF3Legacy
            else -> "Mode $vaultMode"
        }
        // Длинные адреса сокращаем до начала и конца.
        val shorten: (String) -> String = { s ->
            if (s.length > 18) s.take(10) + "…" + s.takeLast(6) else s
        }
        // Each heir line uses the address resolved at use time. Addresses longer than 18
        // characters become the first 10, an ellipsis and the last 6, so a 95-character address
        // shows as 17 characters. A blank address shows the name alone, and any failure empties
        // the whole list.
        val heirs = try {
            db.heirDao().getByCommitment(record.commitment).map { heir ->
                val address = PasRuntimeMigrator.heirAddressAtUse(model.getApplication<Application>(), heir).address.trim()
                if (address.isNotEmpty()) "${heir.name} — ${shorten(address)}" else heir.name
            }
        } catch (_: Exception) {
            emptyList()
        }

        // Counts the whole intervals left until termEnd, clamped at 0; -1 marks no schedule.
        // Example: 250000 s left with an 86400 s interval gives 2.
        val payoutsRemaining = if (record.payoutInterval > 0L) {
            ((record.termEnd - now) / record.payoutInterval).coerceAtLeast(0L)
        } else {
            -1L
        }
        val intervalDays = record.payoutInterval / 86400.0
        val bundle = try {
            Strings.forLang(LocaleProvider.getLang())
        } catch (_: Exception) {
            Strings.forLang("ru")
        }

        // Кэш баланса сбрасывается один раз при смене версии логики расчёта.
        try {
            // A stored logic version that differs from the constant clears the cached balance row
            // once and saves the new version; failures are ignored.
            if (VaultMetaPrefs.getBalanceLogicVersion(model.getApplication<Application>()) != VaultMetaPrefs.BALANCE_LOGIC_VERSION) {
                db.moneroBalanceDao().clearCache()
                VaultMetaPrefs.setBalanceLogicVersion(model.getApplication<Application>(), VaultMetaPrefs.BALANCE_LOGIC_VERSION)
                PvLog.log("BAL", "b253: кэш баланса инвалидирован (logic v253) — полная перестройка")
            }
        } catch (_: Exception) { }
        // A null balance means nothing is cached yet; it drives the "---" labels and the loading
        // flags below.
        val balance: MoneroBalanceEntity? = try {
            db.moneroBalanceDao().get()
        } catch (_: Exception) {
            null
        }

        val totalDeposited: Long
        // When the record has no deposit total, it is estimated as cached unlocked plus locked,
        // plus the larger of cached totalSent and the record's totalClaimed. Example: 3 + 1 plus
        // max(2, 5) gives 9.
        if (record.totalDeposited > 0L) {
            totalDeposited = record.totalDeposited
        } else {
            val cached = if (balance != null) balance.unlockedBalance + balance.lockedBalance else 0L
            totalDeposited = cached + maxOf(balance?.totalSent ?: 0L, record.totalClaimed)
            if (totalDeposited > 0L) {
                // Сумма депозита в записи пустая — восстанавливаем её из кэша баланса.
                try {
                    // The row is re-read and written only while its total is still 0, so an
                    // already filled row is not overwritten. The coverage window, from the scan
                    // floor to the cached chain height, is saved with it.
                    val stored = dao.getByCommitment(record.commitment)
                    if (stored != null && stored.totalDeposited == 0L) {
                        dao.upsert(stored.copy(totalDeposited = totalDeposited))
                        // An unpublished record uses 0 as its floor.
                        val scanFloor = if (record.moneroPubHeight > 0L) {
                            VaultMetaPrefs.scanFloor(model.getApplication<Application>(), record.commitment,
                                record.moneroPubHeight, null)
                        } else {
                            0L
                        }
                        VaultMetaPrefs.setTdRebuiltWindow(model.getApplication<Application>(), record.commitment,
                            scanFloor, balance?.blockchainHeight ?: 0L)
                        PvLog.log("DASH", "b281: td бэкфилл (фаза 1, кэш) = $totalDeposited piconero " +
                            "(окно покрытия $scanFloor..${balance?.blockchainHeight ?: 0L})")
                    }
                } catch (e: Exception) {
                    PvLog.log("DASH", "b212: td бэкфилл save: ${e.message ?: "?"}")
                }
            }
        }

        // Значения, которые обновляет фоновый скан, берём из уже показанного хранилища.
        val previous = model._state.value.takeIf { it.hasVault }
        // With a vault already on screen and no deposit total in the record, the previously shown
        // label is kept instead of the cache-derived estimate.
        val totalDepositedLabel = if (previous != null && record.totalDeposited <= 0L) {
            previous.totalDeposited
        } else {
            VaultBalanceScanner.formatXmr(totalDeposited) + " XMR"
        }
        val totalClaimedLabel = VaultBalanceScanner.formatXmr(record.totalClaimed) + " XMR"
        val scheduleInput = PayoutCalculator.ScheduleInput(record.payoutType, record.payoutPercent, totalDeposited,
            record.totalClaimed, record.termEnd, record.nextPayout, record.payoutInterval, now)
        // The planned payout is computed only when a cached balance exists; otherwise it shows
        // "---".
        val plannedPayoutLabel = balance?.let { model.plannedPayoutSize(scheduleInput) }
            ?.let { VaultBalanceScanner.formatXmr(it) + " XMR" } ?: "---"
        scheduleForPayout.element = scheduleInput
        scope.ensureActive()

        // Balance, payout figure, block height and sweep progress come from the previous state
        // when there is one, so a reload does not reset them. The first load falls back to the
        // cache or to placeholders.
        val moneroBalance = previous?.moneroBalance
            ?: (if (balance != null) {
                VaultBalanceScanner.formatXmr(balance.unlockedBalance + balance.lockedBalance)
            } else {
                "0.0000"
            })
        val commitmentShort = record.commitment.take(16) + "..."
        val availableLabel = if (balance != null) {
            // Available is totalReceived minus totalClaimed, clamped at 0. Example: received 10
            // and claimed 12 give 0.
            VaultBalanceScanner.formatXmr((balance.totalReceived - record.totalClaimed).coerceAtLeast(0L)) + " XMR"
        } else {
            "---"
        }
        val payoutCalculationXmr = previous?.payoutCalculationXmr ?: plannedPayoutLabel
        // Sweep payout is offered when this commitment's sweep flag is set, or for mode 5 once the
        // term has ended.
        val sweepPayoutAvailable = sweepDone || (vaultMode == 5 && isTermEnded)
        val termEndDate = if (record.termEnd > 0L) model.dateFormat.format(Date(record.termEnd * 1000)) else "---"
        val lockEndDate = if (record.lockEnd > 0L) model.dateFormat.format(Date(record.lockEnd * 1000)) else "---"
        val nextPayoutDate = if (record.nextPayout > 0L) model.dateFormat.format(Date(record.nextPayout * 1000)) else "---"
        val blockHeight = previous?.blockHeight ?: "---"
        val ownerAddress = PasRuntimeMigrator.ownerAddressAtUse(model.getApplication<Application>(), record).address
            .takeIf { it.isNotBlank() }
        val ownerAddressLabel = ownerAddress?.let(shorten) ?: "---"
        // Unpublished vaults show "---". A known timestamp is formatted; otherwise an ellipsis is
        // shown while the time is still loading.
        val createdDate = if (record.moneroPubHeight <= 0L) {
            "---"
        } else if (createdAtPrefs.element > 0L) {
            model.dateFormat.format(Date(createdAtPrefs.element * 1000))
        } else {
            "…"
        }
        // Under 60 minutes shows minutes, whole hours under a day show an integer, other sub-day
        // values show one decimal, and a day or more shows days. Example: 5400 s is 90 minutes,
        // shown as 1.5 with the short hours unit.
        val intervalLabel = if (record.payoutInterval > 0L) {
            val minutes = record.payoutInterval / 60
            when {
                minutes < 60L -> "$minutes ${bundle.unitMinutesShort}"
                minutes < 1440L && minutes % 60L == 0L -> "${minutes / 60L} ${bundle.unitHoursShort}"
                minutes < 1440L -> "%.1f".format(minutes / 60.0) + " " + bundle.unitHoursShort
                else -> "%.1f".format(intervalDays) + " " + bundle.unitDaysShort
            }
        } else {
            "---"
        }
        // With a schedule, an ended term shows the close text instead of a count; otherwise
        // payoutsRemaining is used, which is never negative there.
        var payoutsLeft = "---"
        if (record.payoutInterval > 0L) {
            if (isTermEnded) {
                payoutsLeft = bundle.dashboardPayoutsLeftClose
            } else if (payoutsRemaining >= 0L) {
                payoutsLeft = payoutsRemaining.toString()
            }
        }

        // The first 17 arguments are positional and must follow VaultState's parameter order. The
        // loading flags are true only on a first load with no cached balance, and createdAtLoading
        // is true only while a published vault has no timestamp.
        model._state.value = DashboardViewModel.VaultState(
            true, moneroBalance, commitmentShort, modeLabel, vaultMode, record.chainVersion, payoutModeLabel,
            record.payoutType, record.payoutPercent, totalDepositedLabel, totalClaimedLabel, availableLabel,
            payoutCalculationXmr, termEndDate, lockEndDate, nextPayoutDate, phase,
            sweepDonePayout = sweepDone,
            sweepPayoutAvailable = sweepPayoutAvailable,
            sweepPayoutRunning = previous?.sweepPayoutRunning ?: false,
            sweepPayoutPhase = previous?.sweepPayoutPhase ?: "",
            sweepPayoutNote = previous?.sweepPayoutNote ?: "",
            termExpired = isTermEnded,
            termExpiredSince = termEndLabel,
            f2NoPayouts = eventOnly,
            k2Closing = k2SweepPending,
            k2SweepTx = k2SweepTx,
            network = "Monero stagenet",
            blockHeight = blockHeight,
            ownerPayout = ownerAddressLabel,
            heirsInfo = heirs,
            createdAt = createdDate,
            payoutPeriodDays = intervalLabel,
            remainingPayouts = payoutsLeft,
            balanceLoading = previous == null && balance == null,
            depositedLoading = previous == null && balance == null,
            balanceNote = previous?.balanceNote,
            balanceNoteInfo = previous?.balanceNoteInfo ?: false,
            createdAtLoading = record.moneroPubHeight > 0L && createdAtPrefs.element == 0L,
        )
    }
}

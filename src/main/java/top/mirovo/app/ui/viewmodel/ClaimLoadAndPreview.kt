/*
 * Fills ClaimViewModel's state for the claim screen from the first open vault record. It runs
 * PayoutCalculator on the record's schedule at the current time and turns the result and the
 * record flags into one reason code. For F2 vaults it also splits the claimable amount among the
 * heirs and possibly the owner. planNoteText turns a reason code into text from a language bundle.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import java.util.Date
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.PayoutCalculator
import top.mirovo.security.session.SessionManager

/**
 * Claim screen load: totals, available claim, next payout, the plan reason (codes of ClaimPlanNote)
 * from PayoutCalculator, the mode flags and the F2 participants with their addresses read at use.
 */
internal suspend fun loadAndPreviewWork(model: ClaimViewModel) {
    // A locked session yields only the sessionLocked state, and the database is not touched.
    if (!SessionManager.isUnlocked()) { model._state.value = ClaimViewModel.ClaimState(isLoading = false, sessionLocked = true); return }
    val db = SecureDatabase.getInstance() ?: error("Database not open")
    // Only the first open record is shown; with none, the state marks loading as over and hasVault
    // keeps its default.
    val rec = db.vaultRecordDao().getAllOpen().firstOrNull()
        ?: run { model._state.value = ClaimViewModel.ClaimState(isLoading = false); return }
    val app = model.getApplication<Application>()
    // Seconds, the unit the record's times use.
    val now = System.currentTimeMillis() / 1000
    val input = PayoutCalculator.ScheduleInput(rec.payoutType, rec.payoutPercent, rec.totalDeposited, rec.totalClaimed,
        rec.termEnd, rec.nextPayout, rec.payoutInterval, now)
    val res = PayoutCalculator.calculateClaim(input)
    // PayoutCalculator's reasons ("Рано…", "Срок…", "Нет средств…") mapped to ClaimPlanNote's codes.
    val reason = when {
        // Checked top to bottom: closed wins over a missing publication, which wins over the
        // calculator. For example, a published open vault whose result reason starts with "Рано"
        // gives "locked".
        rec.isClosed -> "closed"
        rec.moneroPubTxid.isBlank() || rec.moneroPubHeight <= 0L -> "chain_pending"
        res.canClaim -> null
        res.reason?.startsWith("Рано") == true -> "locked"
        res.reason?.startsWith("Срок") == true -> "term_ended"
        res.reason?.startsWith("Нет средств") == true -> "no_funds"
        else -> "no_payouts"
    }
    val fmt = { p: Long -> "%.4f XMR".format(p / 1e12) }
    val date = { t: Long -> if (t > 0L) model.dateFormat.format(Date(t * 1000)) else "---" }
    val f2 = rec.vaultMode == 2 || rec.vaultMode == 3
    // Shares are computed only for F2 vaults (modes 2 and 3) when a claim is possible now;
    // otherwise the list is empty.
    val participants = if (!f2 || reason != null) emptyList() else {
        val heirs = db.heirDao().getByCommitment(rec.commitment).filter { it.isActive }.sortedBy { it.heirIndex }
        val bps = PayoutCalculator.regularBps(heirs.size, rec.ownerReceives == 1, rec.heirsScheme, rec.heirsPercent)
        // bps has one entry per heir in heirIndex order, plus a trailing owner entry when its size
        // exceeds the heir count. Addresses are resolved at the moment of use through
        // PasRuntimeMigrator.
        val shares = heirs.mapIndexed { i, h -> PayoutCalculator.ParticipantShare(h.name, PasRuntimeMigrator.heirAddressAtUse(app, h).address, bps[i]) } +
            (if (bps.size > heirs.size) listOf(PayoutCalculator.ParticipantShare("owner", PasRuntimeMigrator.ownerAddressAtUse(app, rec).address, bps.last(), true)) else emptyList())
        PayoutCalculator.splitByBp(res.amount, shares)
    }
    // Only for locked: the calculator runs again with current set to nextPayout to preview the
    // amount due then; an amount of 0 leaves that text empty.
    val nextAmount = if (reason == "locked") PayoutCalculator.calculateClaim(input.copy(current = rec.nextPayout)).amount else 0L
    // currentBalance clamps at 0 if more was claimed than deposited. canClaim also needs a null
    // reason, so a closed or unpublished vault cannot claim even when the calculator allows it.
    model._state.value = ClaimViewModel.ClaimState(
        hasVault = true, commitment = rec.commitment, vaultAddressShort = rec.commitment.take(16) + "...",
        totalDeposited = fmt(rec.totalDeposited), totalClaimed = fmt(rec.totalClaimed),
        currentBalance = fmt((rec.totalDeposited - rec.totalClaimed).coerceAtLeast(0L)), availableClaim = fmt(res.amount),
        nextPayoutTime = date(rec.nextPayout), nextPayoutAmount = if (nextAmount > 0L) fmt(nextAmount) else "",
        canClaim = res.canClaim && reason == null, isLoading = false,
        f2Mode = f2, chainSubmode = rec.vaultMode == 1 || rec.vaultMode == 4, blindCloseMode = rec.vaultMode == 5,
        f2Participants = participants, planReason = reason, termEndTime = date(rec.termEnd),
        claimInfo = ClaimViewModel.ClaimInfo(if (reason == null) fmt(res.amount) else planNoteText(Strings.forLang(LocaleProvider.getLang()), reason), date(if (reason == "locked") rec.nextPayout else rec.termEnd)),
        planRemainingSec = (rec.termEnd - now).coerceAtLeast(0L), planTotalSec = rec.payoutInterval,
    )
}

/** Text of a plan reason code (ClaimPlanNote's texts). */
internal fun planNoteText(bundle: Strings.Bundle, reason: String?): String =
    when (reason) {
        "no_payouts" -> bundle.claimPlanNoteNoPayouts
        "term_ended" -> bundle.claimPlanNoteTermEnded
        "closed" -> bundle.claimPlanNoteClosed
        "waiting_block" -> bundle.claimPlanNoteWaitingBlock
        "chain_pending" -> bundle.claimPlanNoteChainPending
        "no_funds" -> bundle.claimPlanNoteNoFunds
        // A null reason and any unrecognised reason string both show the locked note.
        null -> bundle.claimPlanNoteLocked
        else -> bundle.claimPlanNoteLocked
    }

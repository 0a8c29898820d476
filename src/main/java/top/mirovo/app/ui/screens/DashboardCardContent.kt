/*
 * Renders the dashboard's vault details card as a column of labelled rows, reading VaultState and
 * HbUi snapshots from Compose State holders so that any new value recomposes the card. Vault
 * fields go straight into DetailRow calls, while status, reason and note codes are matched as
 * literal strings and turned into text from the Strings bundle, and unmatched codes are shown as
 * they are. The heartbeat block appears only when the vault status is exactly ACTIVE, but the
 * heartbeat info dialog depends only on the caller's showHbInfo flag. User actions leave the card
 * through onResumeSetupClick and viewModel.heartbeatResumeAuto.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.DashboardViewModel

/**
 * Extension on ColumnScope, so it is called inside the caller's column, yet it still wraps
 * everything in its own padded full-width Column. showHbInfo is shared with the caller: here it is
 * cleared on an outside dismiss and handed to the dialog buttons, so setting it to true elsewhere
 * opens the dialog.
 */
@Composable
fun ColumnScope.DashboardCardContent(
    strings: Strings.Bundle,
    showHbInfo: MutableState<Boolean>,
    onResumeSetupClick: () -> Unit,
    vaultState: State<DashboardViewModel.VaultState>,
    viewModel: DashboardViewModel,
    hbState: State<DashboardViewModel.HbUi>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            text = strings.dashboardVaultDetails,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))

        // Each read of vaultState.value subscribes this composable to that State, so a new
        // VaultState redraws these rows.
        DetailRow(strings.dashboardAddress, vaultState.value.vaultAddress)
        DetailRow(strings.dashboardMode, vaultState.value.mode)
        DetailRow(strings.dashboardOwnerPayout, vaultState.value.ownerPayout)
        if (vaultState.value.heirsInfo.isNotEmpty()) {
            // Each heir gets its own row. With exactly one heir the label is plain, otherwise it
            // carries a one-based number, so two heirs show as Heirs 1 and Heirs 2.
            vaultState.value.heirsInfo.forEachIndexed { index, info ->
                val label = if (vaultState.value.heirsInfo.size == 1) 
                    strings.dashboardHeirs
                else
                    "${strings.dashboardHeirs} ${index + 1}"
                DetailRow(label, info)
            }
        }

        // Heartbeat section, shown only for ACTIVE vaults.
        if (vaultState.value.status == "ACTIVE") {
            Spacer(Modifier.height(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(text = strings.hbTitle, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Any mode other than exactly MANUAL, including an empty or unknown one, is shown
                // as automatic and in the accent colour.
                val modeText = if (hbState.value.mode == "MANUAL")
                    strings.hbModeManual else strings.hbModeAuto
                Text(
                    text = modeText,
                    color = if (hbState.value.mode == "MANUAL")
                        Color.Unspecified else Color(0xFF10B981),
                    fontSize = 13.sp
                )
                // A last-heartbeat value of zero or below counts as none yet, and only a positive
                // value is formatted into hbLastHb.
                if (hbState.value.lastHb > 0) {
                    Text(
                        text = String.format(strings.hbLastHb, hbState.value.lastHb),
                        fontSize = 13.sp
                    )
                } else {
                    Text(text = strings.hbNoHbYet, fontSize = 13.sp)
                }
                if (hbState.value.suspended) {
                    // Reason values map to the localized lines; an unknown
                    // reason shows the raw token.
                    val reasonText = when (hbState.value.reason) {
                        "NO_NODE_NET", "NET_UNKNOWN" -> strings.hbSuspendNet
                        "BUDGET_12M" -> strings.hbSuspendBudget
                        "BUDGET_TX_FEE" -> strings.hbErrBudget
                        else -> hbState.value.reason
                    }
                    Text(
                        text = String.format(strings.hbSuspended, reasonText),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
                // Only one status line appears, chosen in this order: busy wins over any note,
                // then an OK note, then the locked error, then other errors. A note matching none
                // of these shows nothing.
                if (hbState.value.busy) {
                    Text(text = strings.hbRunning, fontSize = 13.sp)
                } else if (hbState.value.note.startsWith("OK:")) {
                    // The count after OK: is parsed as an integer, so OK:3 shows 3 while a missing
                    // or non-numeric count shows 0.
                    val n = hbState.value.note.removePrefix("OK:").toIntOrNull() ?: 0
                    Text(text = String.format(strings.hbDone, n), fontSize = 13.sp)
                } else if (hbState.value.note == "ERR:OUTPUTS_LOCKED") {
                    // OUTPUTS_LOCKED must be tested before the generic ERR: branch, because that
                    // branch would otherwise catch it and render it as an error-coloured generic
                    // message instead of the plain locked text.
                    Text(text = strings.hbLocked, fontSize = 13.sp)
                } else if (hbState.value.note.startsWith("ERR:")) {
                    val code = hbState.value.note.removePrefix("ERR:")
                    // Several codes share one message: BUILD_FAILED reuses the relay text and the
                    // four session codes collapse into one. An unlisted code is formatted into the
                    // generic error text, so ERR:XYZ shows XYZ.
                    val localized = when (code) {
                        "RELAY_REJECTED" -> strings.hbErrRelay
                        "NO_PUBLICATION" -> strings.hbErrNoPublication
                        "NO_NET" -> strings.hbErrNoNet
                        "BUDGET_TX_FEE" -> strings.hbErrBudget
                        "SCAN_FAILED" -> strings.hbErrScanFailed
                        "PART_TIMEOUT" -> strings.hbErrTimeout
                        "SCAN_NOT_FOUND" -> strings.hbErrScanNotFound
                        "SCAN_NOT_DECRYPTED" -> strings.hbErrScanNotDecrypted
                        "POST_VERIFY_MISMATCH" -> strings.hbErrPostVerify
                        "BUILD_FAILED" -> strings.hbErrRelay
                        "KEYS_UNAVAILABLE" -> strings.hbErrKeys
                        "DB_CLOSED", "LOCKED", "NO_VAULT", "GATE_BLOCKED" ->
                            strings.hbErrSession
                        else -> String.format(strings.hbErr, code)
                    }
                    Text(
                        text = localized,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
                // Up to three journal rows.
                hbState.value.journal.take(3).forEach { e ->
                    Text(
                        text = String.format(strings.hbEntry, e.n, e.height, e.date),
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The resume button appears only while suspended and is disabled while busy, so it
                // cannot trigger another resume during a running heartbeat.
                if (hbState.value.suspended) {
                    // Resumes automatic heartbeats.
                    OutlinedButton(
                        onClick = { viewModel.heartbeatResumeAuto() },
                        enabled = !hbState.value.busy,
                        modifier = Modifier.heightIn(min = 44.dp)
                    ) { ResumeAutoButtonLabel(strings) }
                }
            }
        }
        // The dialog sits outside the ACTIVE block, so it opens whenever showHbInfo is true,
        // whatever the vault status.
        if (showHbInfo.value) {
            AlertDialog(
                onDismissRequest = { showHbInfo.value = false },
                confirmButton = { HeartbeatConfirmButton(viewModel, showHbInfo, strings) },
                dismissButton = { HeartbeatDismissButton(showHbInfo, strings) },
                title = { HeartbeatDialogTitle(strings) },
                text = { HeartbeatDialogText(strings) }
            )
        }

        // Loading flags are passed only for the creation date and the deposit total, and every
        // other row shows its value as given.
        DetailRow(strings.dashboardCreatedAt, vaultState.value.createdAt, loading = vaultState.value.createdAtLoading)
        DetailRow(strings.dashboardPayoutPeriod, vaultState.value.payoutPeriodDays)
        DetailRow(strings.dashboardPayoutsLeft, vaultState.value.remainingPayouts)
        DetailRow(strings.dashboardPayoutAmount, vaultState.value.payoutCalculationXmr)
        DetailRow(strings.dashboardDeposited, vaultState.value.totalDeposited, loading = vaultState.value.depositedLoading)
        DetailRow(strings.dashboardClaimed, vaultState.value.totalClaimed)
        DetailRow(strings.dashboardTermEnd, vaultState.value.termEnd)
        DetailRow(
            strings.dashboardStatus, 
            when {
                // k2Closing is checked first, so it overrides every status. Otherwise the known
                // status strings map to localized labels and any other status is shown raw.
                vaultState.value.k2Closing -> strings.dashStatusClosing
                vaultState.value.status == "SETUP INCOMPLETE" -> strings.dashboardStatusSetup
                vaultState.value.status == "ACTIVE" -> strings.dashboardStatusActive
                vaultState.value.status == "TERM ENDED" -> strings.dashboardStatusTermEnded
                vaultState.value.status == "LOCKED" -> strings.dashboardStatusLocked
                vaultState.value.status == "CLOSED" -> strings.dashboardStatusClosed
                else -> vaultState.value.status
            }
        )

        // Only the exact status SETUP INCOMPLETE offers this button, which hands control back to
        // the caller through onResumeSetupClick.
        if (vaultState.value.status == "SETUP INCOMPLETE") {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onResumeSetupClick,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) { SetupButtonLabel(strings) }
        }
    }
}

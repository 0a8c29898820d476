/*
 * Lists the heirs of the open vault from HeirsViewModel state. The screen gates each action on
 * flags in that state. Checking the balance requires every K2 to be verified. Claiming requires at
 * least one claim participant. Closing requires all K2 verified and is hidden on F2-hard vaults.
 * prepareClose leads to the ClosePlanDialog drawn outside the Scaffold, whose confirm goes through
 * HeirsCloseButton. A separate dialog appears when the view model sets showFreshFundsWait.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.components.ClosePlanDialog
import top.mirovo.app.ui.i18n.currentStrings

/** Heirs of the open vault: K2 check, balance, claim and close. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeirsScreen(onBack: () -> Unit) {
    val s = currentStrings()
    val vm: HeirsViewModel = viewModel()
    val state = vm.state.collectAsState()
    val st = state.value
    Scaffold(topBar = {
        TopAppBar(title = { HeirsTitleText(s) }, navigationIcon = { HeirsBackIconButton(onBack) }, actions = { HeirsRetryIconButton(vm, s) })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // One bar covers loading, processing and the balance check.
            if (st.isLoading || st.isProcessing || st.balanceLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Suppressed while loading, so a not-yet-loaded vault is not reported as missing.
            if (!st.isLoading && (st.errorMessage != null || !st.hasVault)) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) { HeirsErrorText(s, state) }
                Spacer(Modifier.height(8.dp))
            }
            // The F2-hard flag also hides the close button further down.
            if (st.isF2Hard) Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                RescueF2NoCloseContent(s)
            }
            if (st.hasVault) {
                Card { with(HeirsColumnContent(s, vm, state)) { invoke() } }
                if (st.claimReason != null) HeirsClaimReasonText(state)
                Spacer(Modifier.height(8.dp))
                // The balance check is offered only once allVerified is true, and not while a
                // check is running.
                Button(onClick = { vm.checkBalance() }, enabled = st.allVerified && !st.balanceLoading, modifier = Modifier.fillMaxWidth()) {
                    with(HeirsCheckBalanceLabel(s)) { invoke() }
                }
                // The claim is enabled by a non-empty participant list, independent of
                // allVerified.
                Button(onClick = { vm.executePayout() }, enabled = st.claimParticipants.isNotEmpty() && !st.isProcessing,
                    modifier = Modifier.fillMaxWidth()) { HeirsClaimButtonText(s) }
                // On an F2-hard vault no close button is drawn at all.
                if (!st.isF2Hard) OutlinedButton(onClick = { vm.prepareClose() }, enabled = st.allVerified && !st.isProcessing,
                    modifier = Modifier.fillMaxWidth()) { HeirsExecuteButtonText(s) }
            }
            // The result card appears when there is a success message or a known vault address.
            // Each line inside is optional, and the preview lists every distribution row.
            if (st.successMessage != null || st.vaultAddress != null) {
                Spacer(Modifier.height(8.dp))
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Column(Modifier.padding(16.dp)) {
                        st.successMessage?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                        st.distributionPreview.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        st.lastTxHash?.let { Text("TX: $it", style = MaterialTheme.typography.bodySmall) }
                        st.vaultAddress?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        st.vaultBalanceText?.let { Text(it) }
                    }
                }
            }
        }
    }
    // Drawn after the Scaffold so it overlays the screen. Dismissing by outside tap and the cancel
    // button both call dismissCloseConfirm.
    if (st.showCloseConfirm) ClosePlanDialog(st.closePlanTotal, st.closePlanRows, st.closePlanNote, { vm.dismissCloseConfirm() },
        confirmButton = { HeirsCloseButton(vm, s) },
        dismissButton = { TextButton(onClick = { vm.dismissCloseConfirm() }) { HeirsCancelButtonText(s) } },
    )
    // Both dismissal and the single button call dismissFreshFundsWait; the button reuses the
    // closePlanCancel label.
    if (st.showFreshFundsWait) AlertDialog(
        onDismissRequest = { vm.dismissFreshFundsWait() },
        text = { Text(s.closeFreshFundsErr) },
        confirmButton = { TextButton(onClick = { vm.dismissFreshFundsWait() }) { Text(s.closePlanCancel) } },
    )
}

/*
 * Shows the heir's share, balance, claim window and term from HeirVaultViewModel state. On entry
 * it checks HeirSessionStore. Without an active session it calls onLock; otherwise it refreshes
 * the view model. Claim and refresh go through the view model. Lock clears the in-memory session
 * before navigating. Exit calls vm.exit with the context before onVaultFullReset.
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.HeirVaultViewModel
import top.mirovo.security.heir.HeirSessionStore

/**
 * The heir's vault: share, plan note, dates, balance and the claim of the share. Lock drops the
 * session from RAM (the PIN opens it again); exit deletes the stored session and leaves for setup.
 */
@Composable
fun HeirVaultScreen(onVaultFullReset: () -> Unit, onLock: () -> Unit) {
    val s = currentStrings()
    val context = LocalContext.current
    val vm: HeirVaultViewModel = viewModel()
    // The state holder itself goes to HeirVaultErrorText; st is the value read for this
    // composition.
    val state = vm.state.collectAsState()
    val st = state.value
    // Without an active session (e.g. after the process was restarted) the PIN screen opens it.
    LaunchedEffect(Unit) { if (HeirSessionStore.active() == null) onLock() else vm.refresh() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(s.heirVaultTitle, style = MaterialTheme.typography.headlineSmall)
        Text("${st.myName}  ${st.vaultAddressShort}", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text("${s.heirVaultShare}: ${st.mySharePct}")
                Text("${s.dashboardVaultBalance}: ${st.balance}")
                Text("${s.claimAvailable}: ${st.availableClaim}")
                Text("${s.claimNextPayout}: ${st.nextWindowTime}")
                Text("${s.claimTermEnds}: ${st.termEndTime}")
                st.planNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // One spinner covers both a refresh and a claim in progress.
        if (st.isRefreshing || st.isClaiming) CircularProgressIndicator()
        // The amount is optional and falls back to an empty string. The tx hash goes on its own
        // line under the success text.
        st.successTxHash?.let { Text("${s.claimSuccess} ${st.successAmount ?: ""}\n$it", style = MaterialTheme.typography.bodySmall) }
        if (st.errorMessage != null) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                with(HeirVaultErrorText(state)) { invoke() }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Enabled only when the view model reports canClaim and no claim is running.
        Button({ vm.claim() }, Modifier.fillMaxWidth(), enabled = st.canClaim && !st.isClaiming) { Text(s.claimNow) }
        OutlinedButton({ vm.refresh() }, Modifier.fillMaxWidth(), enabled = !st.isRefreshing) { Text(s.refresh) }
        // The RAM session is wiped before onLock, so reopening the vault needs the PIN again.
        OutlinedButton({ HeirSessionStore.wipeRam(); onLock() }, Modifier.fillMaxWidth()) { Text(s.heirVaultLock) }
        // vm.exit runs before navigation, so the stored session is removed before the reset route
        // is shown.
        TextButton({ vm.exit(context); onVaultFullReset() }, Modifier.fillMaxWidth()) { with(HeirVaultExitLabel(s)) { invoke() } }
    }
}

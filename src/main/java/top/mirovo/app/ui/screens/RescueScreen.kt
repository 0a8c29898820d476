/*
 * Runs the owner close or K-2 close of the open vault from RescueViewModel state. A
 * DisposableEffect watches SessionManager.state and calls vm.onSessionUnlocked whenever the state
 * is UNLOCKED. The close button appears only when a vault exists, is not closed, is not F2-hard,
 * and is in mode 2 or past its term. prepareClose leads to ClosePlanDialog, whose confirm calls
 * executeClose. Errors show retry and a bug report shared under the "owner_close" tag.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.components.ClosePlanDialog
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.security.session.SessionManager

/** Owner close / K-2 close of the open vault. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RescueScreen(onBack: () -> Unit, onDashboard: () -> Unit) {
    val s = currentStrings()
    val vm: RescueViewModel = viewModel()
    val state = vm.state.collectAsState()
    val st = state.value
    val context = LocalContext.current
    // Keyed on Unit, so the observer is registered once per entry into composition.
    DisposableEffect(Unit) {
        // The observer takes Any? and reacts only to UNLOCKED; every other value is ignored.
        val obs = Observer<Any?> { if (it == SessionManager.State.UNLOCKED) vm.onSessionUnlocked() }
        // observeForever is not bound to a lifecycle, so removal relies on the dispose result that
        // RescueDisposable builds from obs.
        SessionManager.state.observeForever(obs)
        RescueDisposable(obs)
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text(s.rescueVault) }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = s.back) }
        })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (st.isLoading || st.isProcessing) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (st.isF2Hard) Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                RescueF2NoCloseContent(s)
            }
            // The status card appears only for a K2 close whose term has ended and that is not yet
            // closed.
            if (st.isK2Close && st.termEnded && !st.isClosed) Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            ) { RescueStatusContent(s, state) }
            // Shown only after loading, with no error, so it does not duplicate the error card.
            if (!st.isLoading && !st.hasVault && st.errorMessage == null) Text(s.heirsNoVault)
            if (st.hasVault) {
                Spacer(Modifier.height(8.dp))
                Text(st.payoutAddress, style = MaterialTheme.typography.bodySmall)
                Text("${st.vaultBalance} XMR · ${s.heirsCountLabel}: ${st.heirsCount}")
            }
            // A success message replaces the close button. The success content's done action leads
            // to onDashboard.
            if (st.successMessage != null) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    OwnerCloseSuccessContent(s, onDone = onDashboard, state)
                }
            } else if (st.hasVault && !st.isClosed && !st.isF2Hard && (st.isMode2 || st.termEnded)) {
                // Reached when there is no success message and the vault is open, not F2-hard, and
                // either in mode 2 or past its term.
                Spacer(Modifier.height(12.dp))
                Button(onClick = { vm.prepareClose() }, enabled = !st.isProcessing, modifier = Modifier.fillMaxWidth()) {
                    Text(s.closePlanConfirm)
                }
            }
            // The error text both labels the card and goes into the bug report with the
            // "owner_close" tag. Retry calls vm.retry.
            st.errorMessage?.let { err ->
                Spacer(Modifier.height(12.dp))
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(err, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                    Row(Modifier.padding(horizontal = 8.dp)) {
                        TextButton(onClick = { vm.retry() }) { RetryButtonLabel(s) }
                        TextButton(onClick = { BugReport.share(context, "owner_close", err, s.bugReportButton) }) {
                            BugReportButtonLabel(s)
                        }
                    }
                }
            }
        }
    }
    // Confirm calls executeClose directly. Both the cancel button and dismissal call
    // dismissCloseConfirm.
    if (st.showCloseConfirm) ClosePlanDialog(st.closePlanTotal, st.closePlanRows, st.closePlanNote, { vm.dismissCloseConfirm() },
        confirmButton = { Button(onClick = { vm.executeClose() }) { Text(s.closePlanConfirm) } },
        dismissButton = { OutlinedButton(onClick = { vm.dismissCloseConfirm() }) { Text(s.closePlanCancel) } },
    )
}

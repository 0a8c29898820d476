/*
 * Draws the vault setup wizard as one scrolling column whose middle part switches on the
 * SetupViewModel step. Buttons only call the view model, which changes step, busy and error; the
 * screen collects those flows and recomposes. It shows a progress bar while busy and the error
 * text under every step. Restore inputs live in local remembered state and reach the view model
 * only when the restore button is pressed. When the step reaches DONE, the caller's onComplete
 * runs.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import top.mirovo.app.ui.components.VaultSetupForm
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.SetupViewModel
import top.mirovo.app.ui.viewmodel.SetupViewModel.SetupStep

/** Setup of a new vault (parameters, heirs, kit, deposit, publication), restore, and the owner PIN. */
@Composable
fun SetupScreen(viewModel: SetupViewModel, onComplete: () -> Unit, restoreMode: Boolean = false, onHeirEntry: () -> Unit = {}) {
    val t = currentStrings()
    val step by viewModel.step.collectAsState()
    val error by viewModel.error.collectAsState()
    val busy by viewModel.busy.collectAsState()
    // Runs once when the screen enters composition; in restore mode the saved draft and keys are
    // reloaded before the user acts.
    LaunchedEffect(Unit) { if (restoreMode) viewModel.resumeDraft() }
    // Keyed on step, so it runs again on each step change and calls onComplete only on the change
    // to DONE, which createPin sets.
    LaunchedEffect(step) { if (step == SetupStep.DONE) onComplete() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t.setupTitle, style = MaterialTheme.typography.headlineSmall)
        when (step) {
            SetupStep.START -> {
                Button({ viewModel.go(SetupStep.PARAMS) }, Modifier.fillMaxWidth()) { Text(t.setupNewVault) }
                OutlinedButton({ viewModel.go(SetupStep.RESTORE) }, Modifier.fillMaxWidth()) { Text(t.setupRestoreK1) }
                OutlinedButton({ viewModel.go(SetupStep.RESTORE_K3) }, Modifier.fillMaxWidth()) { Text(t.setupRestoreK3) }
                TextButton(onHeirEntry, Modifier.fillMaxWidth()) { Text(t.setupIAmHeir) }
            }
            SetupStep.PARAMS -> {
                val p by viewModel.params.collectAsState()
                // isRu is an identity check on the bundle object, so it holds only while
                // currentStrings and Strings.forLang return the same instance for Russian.
                VaultSetupForm(p, { viewModel.params.value = it }, isRu = t === Strings.forLang("ru"))
                // Leaving the parameters step is not checked here; the payout address is checked
                // later in toKit.
                Button({ viewModel.go(SetupStep.HEIRS) }) { Text(t.setupNext) }
            }
            SetupStep.HEIRS -> Heirs(viewModel, t)
            SetupStep.KIT_V2 -> {
                val ctx = LocalContext.current
                Text(t.setupKitWarning, color = MaterialTheme.colorScheme.error)
                // The kit shows the secret values as plain text, read from the flows that key
                // derivation fills.
                Field("K1", viewModel.mnemonic.collectAsState().value)
                Field("K2", viewModel.k2Hex.collectAsState().value)
                Field("K3", viewModel.k3Hex.collectAsState().value)
                Field(t.setupVaultAddress, viewModel.vaultAddress.collectAsState().value)
                Button({ viewModel.printKit(ctx) }) { Text(t.setupPrintKit) }
                Button({ viewModel.toDeposit() }) { Text(t.setupNext) }
            }
            SetupStep.DEPOSIT -> {
                val f by viewModel.funds.collectAsState()
                // Polls funds every 10 seconds for as long as the DEPOSIT branch is composed;
                // leaving the step cancels the loop together with its composition.
                LaunchedEffect(Unit) { while (true) { delay(10_000); viewModel.refreshFunds() } }
                Field(t.setupVaultAddress, viewModel.vaultAddress.collectAsState().value)
                // %u and %l are replaced with the unlocked and locked amounts; before the first
                // read, funds is null and the none text shows instead.
                Text(f?.let { t.setupFunds.replace("%u", xmr(it.unlockedPiconero)).replace("%l", xmr(it.lockedPiconero)) } ?: t.setupFundsNone,
                    Modifier.testTag("funds"))
                // One line per incoming transfer, with its amount and confirmation count.
                f?.incoming?.forEach { Text("+${xmr(it.amountPiconero)} XMR · ${it.confirmations}") }
                OutlinedButton({ viewModel.refreshFunds() }) { Text(t.setupRefresh) }
                // Disabled while busy, and publish sets busy itself, so quick taps cannot start
                // two publications.
                Button({ viewModel.publish() }, enabled = !busy) { Text(t.setupPublish) }
            }
            SetupStep.RESTORE -> {
                // Kept in remembered local state, these texts survive recomposition but are
                // dropped once the step leaves composition.
                var k1 by remember { mutableStateOf("") }; var k2 by remember { mutableStateOf("") }
                var h by remember { mutableStateOf("") }; var rev by remember { mutableStateOf(false) }
                Input(t.setupK1Words, k1, "k1") { k1 = it }; Input("K2", k2, "k2") { k2 = it }; Input(t.setupHeight, h, "height") { h = it }
                Row { Checkbox(rev, { rev = it }); Text(t.setupReverseScan) }
                Progress(viewModel)
                // The inputs are copied into the view model first, because startRecovery reads
                // them from there.
                Button({ viewModel.setRecoveryInput(k1, k2, h, rev); viewModel.startRecovery() }, enabled = !busy) { Text(t.setupRestore) }
                TextButton({ viewModel.go(SetupStep.START) }) { Text(t.back) }
            }
            SetupStep.RESTORE_K3 -> {
                var k3 by remember { mutableStateOf("") }; var a by remember { mutableStateOf("") }; var h by remember { mutableStateOf("") }
                Input("K3", k3, "k3") { k3 = it }; Input(t.setupVaultAddress, a, "address") { a = it }; Input(t.setupHeight, h, "height") { h = it }
                Progress(viewModel)
                // The view model requires K3 to be 64 hex characters and uses height 1 when the
                // height text is not a number.
                Button({ viewModel.startRestoreByK3(k3, a, h) }, enabled = !busy) { Text(t.setupRestore) }
                TextButton({ viewModel.go(SetupStep.START) }) { Text(t.back) }
            }
            SetupStep.RESTORE_CLOSED -> {
                val end by viewModel.restoreClosedTermEnd.collectAsState()
                val b by viewModel.closedBalanceState.collectAsState()
                // end holds Unix seconds, hence the multiplication to milliseconds for Date; the
                // date uses the default locale's format.
                Text(t.setupClosedTerm.replace("%s", java.text.DateFormat.getDateInstance().format(java.util.Date(end * 1000))))
                // Shows a dash until the closed balance has been read.
                Text(t.setupClosedBalance.replace("%s", b?.let { xmr(it.totalPiconero) } ?: "—"))
                Button({ viewModel.continueClosed() }, enabled = !busy) { Text(t.setupClosedContinue) }
                TextButton({ viewModel.go(SetupStep.START) }) { Text(t.back) }
            }
            SetupStep.CREATE_PIN -> {
                var p1 by remember { mutableStateOf("") }; var p2 by remember { mutableStateOf("") }
                Text(t.setupCreatePin)
                // Both PIN fields are masked; createPin checks for six digits and that the two
                // entries are equal.
                Input(t.pinEnter, p1, "pin", true) { p1 = it }; Input(t.setupPinRepeat, p2, "pin2", true) { p2 = it }
                Button({ viewModel.createPin(p1, p2) }) { Text(t.setupSavePin) }
            }
            // Nothing to draw, since the effect above has already called onComplete.
            SetupStep.DONE -> Unit
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
    }
}

/**
 * Converts piconero to XMR with six decimals under Locale.ROOT, so the separator is always a dot:
 * 1500000000000 gives "1.500000".
 */
private fun xmr(p: Long) = "%.6f".format(java.util.Locale.ROOT, p / 1e12)

@Composable
private fun Field(label: String, value: String) {
    Text(label, fontWeight = FontWeight.Bold)
    Text(value, fontFamily = FontFamily.Monospace)
}

/**
 * The tag marks the field for lookup in UI tests; secret fields mask their text.
 */
@Composable
private fun Input(label: String, value: String, tag: String, secret: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None)

/**
 * Hidden until a restore writes a status. Progress is a 0-100 percent turned into the 0..1
 * fraction the indicator expects, so 40 gives 0.4.
 */
@Composable
private fun Progress(vm: SetupViewModel) {
    val st by vm.recoveryStatus.collectAsState(); val pr by vm.recoveryProgress.collectAsState()
    if (st.isNotEmpty()) { Text(st); LinearProgressIndicator({ pr / 100f }, Modifier.fillMaxWidth()) }
}

/**
 * Each edit writes a whole new list into vm.heirs, which recomposes the inputs; toKit then checks
 * names, addresses and that the shares sum to 100.
 */
@Composable
private fun Heirs(vm: SetupViewModel, t: Strings.Bundle) {
    val hs by vm.heirs.collectAsState()
    hs.forEachIndexed { i, h ->
        fun set(n: SetupViewModel.HeirInput) { vm.heirs.value = hs.toMutableList().also { it[i] = n } }
        Input(t.setupHeirName, h.name, "heirName$i") { set(h.copy(name = it)) }
        Input(t.setupHeirAddress, h.address, "heirAddress$i") { set(h.copy(address = it.trim())) }
        // Text that is not an integer, including an empty field, becomes share 0.
        Input(t.setupHeirShare, h.share.toString(), "heirShare$i") { set(h.copy(share = it.toIntOrNull() ?: 0)) }
    }
    // A new heir starts with share 0, so the total stays the same until the user splits the
    // shares.
    OutlinedButton({ vm.heirs.value = hs + SetupViewModel.HeirInput(share = 0) }) { Text(t.setupAddHeir) }
    Button({ vm.toKit() }) { Text(t.setupNext) }
}

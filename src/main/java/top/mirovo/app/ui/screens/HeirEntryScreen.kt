/*
 * Collects the data an heir needs to find a plan and hands it to HeirVaultViewModel.enter as raw
 * strings. The view model's state drives the spinner, status text and error card. When its stage
 * becomes "vault", the screen navigates on through onHeirAccess. The address, height and
 * own-address fields use rememberSaveable and survive recreation. K3 and both PINs use plain
 * remember and are lost when the screen is recreated.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.HeirVaultViewModel

/**
 * Heir entry: vault address, K3, publication height, the heir's own address and a new PIN (twice).
 * The view model finds the plan on chain and stores the session under the PIN; then the vault opens.
 */
@Composable
fun HeirEntryScreen(onBack: () -> Unit, onHeirAccess: () -> Unit, onHeirSetup: () -> Unit) {
    val s = currentStrings()
    val vm: HeirVaultViewModel = viewModel()
    val state = vm.state.collectAsState()
    val st = state.value
    var vault by rememberSaveable { mutableStateOf("") }
    // Plain remember keeps K3 out of saved instance state, unlike the address fields above.
    var k3 by remember { mutableStateOf("") }
    var height by rememberSaveable { mutableStateOf("") }
    var own by rememberSaveable { mutableStateOf("") }
    // Both PIN fields are held only in memory for the same reason. The screen never compares them;
    // both go to vm.enter.
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    // Keyed on stage, so it fires on every stage change, but only the "vault" stage navigates.
    LaunchedEffect(st.stage) { if (st.stage == "vault") onHeirAccess() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(s.heirEntryTitle, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        // One masking transformation is shared by K3 and both PIN fields; it affects display only.
        val secret = PasswordVisualTransformation()
        val digits = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        OutlinedTextField(vault, { vault = it }, Modifier.fillMaxWidth(), label = { Text(s.dashboardAddress) })
        OutlinedTextField(k3, { k3 = it }, Modifier.fillMaxWidth(), label = { Text(s.heirEntryK3) }, visualTransformation = secret)
        // The number keyboard does not filter input. Any text typed here still reaches vm.enter
        // unchanged.
        OutlinedTextField(height, { height = it }, Modifier.fillMaxWidth(), label = { Text(s.heirEntryHeight) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(own, { own = it }, Modifier.fillMaxWidth(), label = { Text(s.heirEntryOwnAddr) })
        OutlinedTextField(pin, { pin = it }, Modifier.fillMaxWidth(), label = { Text(s.heirEntryPin) },
            visualTransformation = secret, keyboardOptions = digits, singleLine = true)
        OutlinedTextField(pin2, { pin2 = it }, Modifier.fillMaxWidth(), label = { Text(s.heirEntryPinRepeat) },
            visualTransformation = secret, keyboardOptions = digits, singleLine = true)
        Spacer(Modifier.height(16.dp))
        // The status text appears only together with the spinner, while isWorking is true.
        if (st.isWorking) {
            CircularProgressIndicator()
            st.statusText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        if (st.errorMessage != null) {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                // HeirVaultErrorText gets the whole state holder and reads errorMessage itself.
                with(HeirVaultErrorText(state)) { invoke() }
            }
        }
        // Disabled while isWorking, so enter cannot be started twice in a row.
        Button({ vm.enter(vault, k3, height, own, pin, pin2) }, Modifier.fillMaxWidth(), enabled = !st.isWorking) { Text(s.logIn) }
        TextButton(onHeirSetup, Modifier.fillMaxWidth()) { with(HeirPinHaveButtonContent(s)) { invoke() } }
        TextButton(onBack, Modifier.fillMaxWidth()) { Text(s.back) }
    }
}

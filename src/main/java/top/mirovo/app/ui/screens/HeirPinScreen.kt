/*
 * Unlocks a stored heir session with its PIN. On entering composition the screen asks the view
 * model whether a stored session exists, and if not it leaves through onNoSession. Tapping the
 * button passes the PIN to vm.unlock. The view model's stage moving to "vault" triggers
 * onUnlocked.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.HeirVaultViewModel

/** PIN of the stored heir session; without a stored session the heir goes to the entry form. */
@Composable
fun HeirPinScreen(onBack: () -> Unit, onUnlocked: () -> Unit, onNoSession: () -> Unit) {
    val s = currentStrings()
    val context = LocalContext.current
    val vm: HeirVaultViewModel = viewModel()
    val st by vm.state.collectAsState()
    var pin by remember { mutableStateOf("") }
    // The check runs once per entry into composition, after the first frame, so the form may show
    // briefly before onNoSession fires.
    LaunchedEffect(Unit) { if (!vm.hasStoredSession(context)) onNoSession() }
    // Navigation follows the view model's stage rather than the button's result, so an unlock
    // finished by any path leads on.
    LaunchedEffect(st.stage) { if (st.stage == "vault") onUnlocked() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(s.heirPinTitle, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(pin, { pin = it }, Modifier.fillMaxWidth(), label = { Text(s.pinEnter) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        // Errors from unlock appear directly under the field.
        st.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        if (st.isWorking) CircularProgressIndicator()
        // The PIN field is never cleared after an attempt. The button stays disabled while
        // isWorking.
        Button({ vm.unlock(context, pin) }, Modifier.fillMaxWidth(), enabled = !st.isWorking) { Text(s.logIn) }
        TextButton(onBack) { Text(s.back) }
    }
}

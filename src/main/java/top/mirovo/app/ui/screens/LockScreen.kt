/*
 * Unlocks the app by biometrics or sends the user to the PIN path. Biometrics count only when the
 * context is a FragmentActivity and AppUnlock reports them available. The prompt opens once
 * automatically on entry and again from the button or the sheet's retry. A successful prompt is
 * not enough on its own: unlockWithStoredKeys must also succeed on IO before onUnlocked runs. Any
 * failure shows BiometricUnlockSheet in place of the whole screen.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.UnlockViewModel
import top.mirovo.security.AppUnlock

/**
 * Lock screen: biometric unlock where the device offers it (AppUnlock), else the PIN.
 * A biometric error or cancel shows [BiometricUnlockSheet] (retry, use PIN, cancel).
 */
@Composable
fun LockScreen(
    onUnlocked: () -> Unit,
    onChangePin: () -> Unit
) {
    val s = currentStrings()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appUnlock = remember { AppUnlock(context) }
    // Null outside a FragmentActivity. biometric is then false, and prompt() returns without
    // showing anything.
    val activity = context as? FragmentActivity
    // Computed once and remembered, so availability changes are not picked up while the screen
    // stays composed.
    val biometric = remember { activity != null && appUnlock.isBiometricAvailable() }
    var showSheet by remember { mutableStateOf(false) }

    // Shared by the automatic prompt, the biometric button and the sheet's retry.
    fun prompt() {
        val act = activity ?: return
        appUnlock.showBiometricPrompt(act, callback = object : AppUnlock.UnlockCallback {
            override fun onUnlocked() {
                // The key unlock runs in the remembered scope, with the blocking part on IO.
                scope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        UnlockViewModel.unlockWithStoredKeys(context.applicationContext)
                    }
                    // A false result from the stored keys shows the sheet, just like a biometric
                    // failure.
                    if (ok) onUnlocked() else showSheet = true
                }
            }
            // The reason string is ignored; every lock or cancel shows the same sheet.
            override fun onLocked(reason: String) { showSheet = true }
        })
    }

    // Runs once per entry, and only when biometrics were judged available.
    LaunchedEffect(Unit) { if (biometric) prompt() }

    if (showSheet) {
        BiometricUnlockSheet(
            onRetry = { showSheet = false; prompt() },
            onUsePin = { showSheet = false; onChangePin() },
            onDismiss = { showSheet = false },
        )
        // Returning here skips the lock column, so the sheet is the only content while showSheet
        // is true.
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(s.lockTitle, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(s.lockBody, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        if (biometric) {
            Button(onClick = { prompt() }, modifier = Modifier.fillMaxWidth()) { Text(s.lockBiometricBtn) }
            Spacer(Modifier.height(8.dp))
        }
        // The PIN path is always offered, with or without biometrics.
        OutlinedButton(onClick = onChangePin, modifier = Modifier.fillMaxWidth()) { Text(s.lockUsePinBtn) }
    }
}

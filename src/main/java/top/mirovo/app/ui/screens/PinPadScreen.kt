/*
 * Shows a six-digit PIN keypad that builds the PIN in local Compose state and passes it to
 * UnlockViewModel.onPinEntered once the sixth digit is tapped. The view model's state flow then
 * drives the screen. A LaunchedEffect keyed on that state reports the PIN to onPinEntered on
 * AUTHENTICATED, clears it and shows the error text on ERROR, and shows the unlocking text while
 * AUTHENTICATING, when digit and backspace taps are ignored. After an error, the next digit tap
 * resets the PIN and prompt and then counts as the first new digit.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.UnlockViewModel

@Composable
fun PinPadScreen(
    onPinEntered: (String) -> Unit,
    onBack: () -> Unit
) {
    val s = currentStrings()
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so its state can
    // outlive this composable, while the remembered fields below are reset whenever the screen
    // leaves composition.
    val vm: UnlockViewModel = viewModel()
    val state by vm.state.collectAsState()
    val errorMsg by vm.errorMessage.collectAsState()

    var pin by remember { mutableStateOf("") }
    var showError by remember { mutableStateOf(false) }
    var pinDisplay by remember { mutableStateOf(s.pinEnterPrompt) }

    // On AUTHENTICATED, pin still holds the six submitted digits, because only the ERROR branch
    // and the first tap after an error clear it.
    LaunchedEffect(state) {
        when (state) {
            UnlockViewModel.State.AUTHENTICATED -> {
                onPinEntered(pin)
            }
            UnlockViewModel.State.ERROR -> {
                showError = true
                pinDisplay = s.pinError
                pin = ""
            }
            UnlockViewModel.State.AUTHENTICATING -> {
                pinDisplay = s.pinUnlocking
            }
            else -> {}
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(s.pinEnter, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))

        Text(
            pinDisplay,
            color = if (showError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(32.dp))

        // PIN dots
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Dot i is filled when i is less than pin.length, so a four-digit entry fills dots 0
            // to 3 and leaves 4 and 5 in the outline color.
            for (i in 0..5) {
                val filled = i < pin.length
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            if (filled) {
                                if (showError) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.primary
                            } else MaterialTheme.colorScheme.outline,
                            CircleShape
                        )
                )
            }
        }

        Spacer(Modifier.height(48.dp))

        // The spinner and its spacer appear only while AUTHENTICATING, and push the keypad down
        // while they show.
        if (state == UnlockViewModel.State.AUTHENTICATING) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
        }

        // Numpad
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            for (row in 0..3) {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    for (col in 0..2) {
                        // idx runs from 0 to 11 across the four rows of three. Index 9
                        // (bottom-left) gets an empty label and becomes a blank spacer, and index
                        // 11 (bottom-right) becomes backspace. For example, row 2 col 0 gives idx
                        // 6, which shows the digit 7.
                        val idx = row * 3 + col
                        // 1-9 in the first three rows, 0 in the middle of the last row
                        val d = when {
                            idx in 0..8 -> (idx + 1).toString()
                            idx == 10 -> "0"
                            else -> ""
                        }
                        if (d.isNotEmpty()) {
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                                    .clickable {
                                        // The error reset runs before the AUTHENTICATING check, so
                                        // the tap that dismisses an error also appends its own
                                        // digit in the same click.
                                        if (showError) {
                                            pin = ""; showError = false
                                            pinDisplay = s.pinEnterPrompt
                                        }
                                        if (state == UnlockViewModel.State.AUTHENTICATING) return@clickable
                                        // The length guard caps input at six digits. The submit
                                        // call fires only on the tap that reaches exactly six, and
                                        // later taps are dropped until the PIN is cleared or
                                        // shortened.
                                        if (pin.length < 6) {
                                            pin += d
                                            if (pin.length == 6) {
                                                vm.onPinEntered(pin)
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    d,
                                    fontSize = 25.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        } else if (row == 3 && col == 2) {
                            // Backspace in bottom-right
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clickable {
                                        // While the error text is shown, backspace does nothing.
                                        // Only a digit tap clears the error state.
                                        if (!showError) {
                                            if (state == UnlockViewModel.State.AUTHENTICATING) return@clickable
                                            // dropLast(1) removes the most recent digit, so "1234"
                                            // becomes "123". The isNotEmpty check makes a tap on
                                            // an empty PIN a no-op.
                                            if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.Backspace, "Backspace", modifier = Modifier.size(32.dp))
                            }
                        } else {
                            Spacer(Modifier.size(72.dp))
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        // Cancel calls onBack directly and does not touch the view model or the entered PIN.
        TextButton(onClick = onBack) { Text(s.cancel) }
    }
}

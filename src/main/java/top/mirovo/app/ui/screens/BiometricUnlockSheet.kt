/*
 * Renders a centered fingerprint prompt with three actions and leaves all behaviour to the caller.
 * Retry, Use PIN and Cancel each invoke only their matching callback, and the composable holds no
 * state of its own. The layout stacks the icon, title, explanation and buttons from top to bottom
 * with fixed spacers, so reordering these steps changes only the visuals.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BiometricUnlockSheet(
    onRetry: () -> Unit,
    onUsePin: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The column fills the width with 24dp padding on every side. Children are centered
    // horizontally, which keeps the Cancel text button in the middle because it is the only button
    // without fillMaxWidth.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Default.Fingerprint,
            contentDescription = "Fingerprint",
            modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Biometric Authentication",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Use your fingerprint or face to unlock the vault",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(24.dp))
        // Retry is the filled primary button. It and Use PIN below both stretch to the column
        // width so they line up, and the click passes straight to onRetry.
        Button(
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Retry")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onUsePin,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Use PIN")
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onDismiss) {
            Text("Cancel")
        }
    }
}

/*
 * Draws the vault balance row: a wallet icon next to a column with a caption, then either a
 * loading animation or the XMR amount with a rough dollar figure and an optional note, and a
 * reserve note at the end in either case. Every value is read from the State's current VaultState
 * while composing, so a change to that state redraws the row.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.DashboardViewModel

@Composable
internal fun ColumnScope.DashboardBalanceContent(
    s: Strings.Bundle,
    state: State<DashboardViewModel.VaultState>,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.AccountBalanceWallet,
            contentDescription = s.dashboardVaultBalance,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all the width left after the 32 dp icon and the 16 dp
        // spacer, so long amounts wrap inside it.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                s.dashboardVaultBalance,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.height(2.dp))
            // While balanceLoading is true, only the dots show, and the amount, dollar estimate
            // and note stay hidden until loading ends.
            if (state.value.balanceLoading) {
                RunningDots()
            } else {
                Text("${state.value.moneroBalance} XMR", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                // An amount that doesn't parse as a number counts as 0.0, so the estimate reads
                // ~$0.00 instead of throwing; for example "2.5" gives 2.5 × 150.0 = 375.0, shown
                // as (~$375.00).
                val bal = state.value.moneroBalance.toDoubleOrNull() ?: 0.0
                val fiat = bal * 150.0 // approximate XMR/USD rate
                // String.format uses the default locale here, so the decimal separator can be a
                // comma.
                val fiatStr = "~$${"%.2f".format(fiat)}"
                Text("($fiatStr)", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                state.value.balanceNote?.let { note ->
                    Spacer(Modifier.height(2.dp))
                    // Notes flagged as info are drawn in white, and all other notes use the
                    // theme's error color.
                    Text(note, style = MaterialTheme.typography.bodySmall, color = if (state.value.balanceNoteInfo) Color.White else MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(s.dashboardBalanceReserveNote, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}

/*
 * Picks the sweep button's label from the vault state and two flags, and draws it bold, centered
 * and at full width.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.DashboardViewModel

@Composable
internal fun RowScope.DashboardSweepButtonLabel(
    s: Strings.Bundle,
    maturedNow: Boolean,
    sweptBefore: Boolean,
    state: State<DashboardViewModel.VaultState>,
) {
    // The checks run in priority order: a running payout beats maturedNow, which beats
    // sweptBefore. For example, maturedNow and sweptBefore both true show the exit label, and with
    // all three false the plain button label appears.
    Text(
        if (state.value.sweepPayoutRunning) s.dashSweepPayoutRunning
        else if (maturedNow) s.dashSweepPayoutExitButton
        else if (sweptBefore) s.dashSweepPayoutCheckButton
        else s.dashSweepPayoutButton,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
}

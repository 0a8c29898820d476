/*
 * Builds the K2 unlock status card text from a RescueState. It picks one of four branches using
 * k2ChainReached and k2RemainingBlocks. True shows the ready message with the unlock height. Null
 * shows the precheck-busy message. False with blocks remaining shows the wait line, then a bold
 * line with the blocks left and an ETA. Any other case shows the no-network message. Every line
 * reads the state value directly, so each branch shows the current fields.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.mirovo.app.ui.i18n.Strings

/** 卡片内容：K2 解锁高度（N+Δ）的链高预检与等待状态说明。 */
@Composable
internal fun ColumnScope.RescueStatusContent(s: Strings.Bundle, state: State<RescueViewModel.RescueState>) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The tip-height suffix is added only when a positive height is known. It is shared by the
        // waiting branch and the no-network branch.
        val tipPart = if (state.value.k2TipHeight > 0) " ${String.format(s.rescueK2TipHeight, state.value.k2TipHeight)}" else ""
        if (state.value.k2ChainReached == true) {
            Text(
                s.rescueK2ChainReady + " (N+Δ = ${state.value.k2UnlockHeight})",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (state.value.k2ChainReached == null) {
            // Null means the precheck has no answer yet. The unlock height is appended only once
            // it is positive.
            Text(
                s.rescueK2PrecheckBusy + (if (state.value.k2UnlockHeight > 0) " (N+Δ = ${state.value.k2UnlockHeight})" else ""),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (state.value.k2RemainingBlocks > 0) {
            val remainText = "${s.rescueK2WaitStatus} (N+Δ = ${state.value.k2UnlockHeight})$tipPart"
            Text(
                remainText,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(6.dp))

            // The ETA uses the largest unit that fits. For example, 90000 s gives 1.0 days, 5400 s
            // gives 1.5 hours, and 1800 s gives 30 minutes. Minutes use integer division, so 119 s
            // shows as 1 minute.
            val etaStr = if (state.value.k2EtaSec >= 86400) "%.1f %s".format(state.value.k2EtaSec / 86400.0, s.rescueK2UnitDays)
            else if (state.value.k2EtaSec >= 3600) "%.1f %s".format(state.value.k2EtaSec / 3600.0, s.rescueK2UnitHours)
            else "%d %s".format(state.value.k2EtaSec / 60, s.rescueK2UnitMinutes)
            val blocksLeft = String.format(s.rescueK2WaitBlocksLeft, state.value.k2RemainingBlocks)
            // A zero or negative ETA drops the ETA segment entirely, leaving only the blocks-left
            // count.
            val etaPart = if (state.value.k2EtaSec > 0) " · " + String.format(s.rescueK2WaitEta, etaStr) else ""
            Text(
                blocksLeft + etaPart,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // This branch runs when the chain check returned false but no blocks remain to wait
            // for.
            Text(
                s.rescueK2PrecheckNoNet + tipPart,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/*
 * Draws the claim status card body from a Compose State holding ClaimState: a wallet icon, the
 * available amount, a timing line and, for locked plans, the next payout date and amount. Each
 * value is read through state.value during composition, so the card redraws when a new ClaimState
 * is published. One rule colours every icon and text: onPrimaryContainer when canClaim is true,
 * onSurfaceVariant otherwise. The timing line picks its label by planReason first and canClaim
 * second.
 */
package top.mirovo.app.ui.screens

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
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.ClaimViewModel

/** Contents of the claim status card: available amount and payout timing. */
class ClaimScreenColumnContent(
    private val s: Strings.Bundle,
    private val state: State<ClaimViewModel.ClaimState>,
) {
    /**
     * As a ColumnScope extension operator it can only be called from inside a Column's content;
     * the inner Column below still lays out and centres its own children.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The claimable and unclaimable looks differ only in colour, never in layout, since
            // every element here uses the same canClaim colour switch.
            Icon(
                Icons.Default.AccountBalanceWallet,
                contentDescription = "Available",
                modifier = Modifier.size(48.dp),
                tint = if (state.value.canClaim) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                s.claimAvailable,
                color = if (state.value.canClaim) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            // availableClaim is already text and is shown as given; no number formatting happens
            // here.
            Text(
                state.value.availableClaim,
                color = if (state.value.canClaim) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Schedule,
                    contentDescription = "Next",
                    modifier = Modifier.size(16.dp),
                    tint = if (state.value.canClaim) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                Spacer(Modifier.width(6.dp))
                // Order matters: any non-null planReason wins over canClaim. For example,
                // planReason "locked" with canClaim true shows the term end time, not the
                // open-since line; only when planReason is null does canClaim choose between the
                // open-since and next-payout labels, both of which show nextPayoutTime.
                val payoutLine = when {
                    state.value.planReason != null ->
                        "${s.claimTermEnds}: ${state.value.termEndTime}"
                    state.value.canClaim ->
                        "${s.claimPayoutOpenSince}: ${state.value.nextPayoutTime}"
                    else -> "${s.claimNextPayout}: ${state.value.nextPayoutTime}"
                }
                Text(
                    payoutLine,
                    color = if (state.value.canClaim) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // This block appears only when planReason is exactly "locked" and nextPayoutAmount is
            // non-empty; an empty amount hides both lines, the date included.
            if (state.value.planReason == "locked" && state.value.nextPayoutAmount.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // For a locked plan the timing line above shows termEndTime, so nextPayoutTime
                // reaches the screen here and nowhere else.
                val nextPayoutDateLine = "${s.claimNextPayoutDateTime}: ${state.value.nextPayoutTime}"
                Text(
                    nextPayoutDateLine,
                    color = if (state.value.canClaim) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                // Medium weight sets the amount line apart from the date line, which has the same
                // bodySmall style.
                val nextPayoutAmountLine = "${s.claimNextPayoutAmount}: ${state.value.nextPayoutAmount}"
                Text(
                    nextPayoutAmountLine,
                    color = if (state.value.canClaim) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

        }
    }
}

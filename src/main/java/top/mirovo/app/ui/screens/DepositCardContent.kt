/*
 * Renders the body of a deposit card as a Compose column, reading every value from caller-owned
 * MutableState holders so that changes to them recompose the card. The blindF1Deposit flag removes
 * the balance label, the incoming-transfer list and the total-deposited line. In blind mode the
 * totals block also shows even before a total exists. When not in blind mode, a spinner stands in
 * for the totals until the total is loaded. The vault address row passes the address, the bundle,
 * the context and copiedMessage to copyToClipboard when tapped.
 */
package top.mirovo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Reads the states' .value during composition so each update redraws the card; this function
 * writes to none of them and only hands copiedMessage on to copyToClipboard.
 */
@Composable
internal fun DepositCardContent(
    cardScope: ColumnScope,
    blindF1Deposit: Boolean,
    bundle: Strings.Bundle,
    context: Context,
    totalText: MutableState<String?>,
    balanceText: MutableState<String?>,
    lockedText: MutableState<String?>,
    metaText: MutableState<String?>,
    refreshInSec: MutableState<Int>,
    incomingList: MutableState<List<MoneroConfigPublisher.FundsIncoming>>,
    record: MutableState<VaultRecordEntity?>,
    vaultAddress: MutableState<String?>,
    copiedMessage: MutableState<String>,
    loadError: MutableState<String?>,
) {
    with(cardScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.AccountBalanceWallet, contentDescription = "Vault", modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(8.dp))

            // Balance label, hidden in blind mode
            if (!blindF1Deposit) Text(bundle.depositTwBalance, style = MaterialTheme.typography.bodyMedium)
            // Totals are shown once available (always in blind mode, "…" until loaded); otherwise a loading indicator
            if (blindF1Deposit || totalText.value != null) {
                val totalDisplay = totalText.value ?: "…"
                Text("$totalDisplay XMR", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                // The balance-and-locked line needs both values: the first %s in the template
                // takes the balance and the second takes the locked amount, so if either is null
                // the whole line is skipped.
                if (balanceText.value != null && lockedText.value != null) {
                    Text(
                        bundle.depositBalanceLocked.replaceFirst("%s", balanceText.value!!).replaceFirst("%s", lockedText.value!!),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
                    )
                }
                // Hint shown while part of the balance is locked
                if (lockedText.value != null) {
                    Text(
                        bundle.depositMaturingHint,
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary,
                    )
                }
                // metaText holds "count·height"
                if (metaText.value != null) {
                    // Splits on the middle dot, so "12·3045678" gives a count of 12 and a height
                    // of 3045678.
                    val parts = metaText.value!!.split("·")
                    // Any other shape, such as a missing separator or an extra one, yields a part
                    // count other than 2, and neither line is drawn.
                    if (parts.size == 2) {
                        Text(bundle.depositInChainCount.replaceFirst("%s", parts[0]), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                        Text(bundle.depositChainHeight.replaceFirst("%s", parts[1]), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                    }
                }
                // Zero or a negative value hides the countdown, so the caller can clear it by
                // setting it to 0.
                if (refreshInSec.value > 0) {
                    Text(
                        bundle.depositRefreshIn.replaceFirst("%s", "${refreshInSec.value}"),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary,
                    )
                }
            } else {
                // Totals not loaded yet: spinner placeholder
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("…", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))

            // Up to 10 tracked incoming transfers: amount and confirmations (capped at 10)
            if (!blindF1Deposit) incomingList.value.take(10).forEach { fi ->
                val amt = pnrToXmr4(fi.amountPiconero)
                // A transfer with 25 confirmations is shown as 10, so any count from 10 upward
                // reads the same.
                val conf = fi.confirmations.coerceAtMost(10L)
                Text(
                    bundle.depositTrackItem.replaceFirst("%s", amt).replaceFirst("%s", "$conf"),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline,
                )
            }

            // Total deposited (piconero -> XMR), hidden in blind mode
            if (!blindF1Deposit) Text(bundle.depositTdLabel, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
            // A missing record is shown as the conversion of 0 rather than being hidden.
            if (!blindF1Deposit) Text("${pnrToXmr4(record.value?.totalDeposited ?: 0L)} XMR", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))

            // Vault address; tapping the row copies it
            if (vaultAddress.value != null) {
                Text(bundle.depositVaultAddressLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
                // The lambda is kept across recompositions unless context or bundle changes. It
                // reads vaultAddress.value at tap time, so it copies the address shown at that
                // moment.
                val onCopy = remember(context, bundle) {
                    { copyToClipboard(context, bundle, copiedMessage, vaultAddress.value!!) }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onCopy).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the address take all the width the icon does not need, so
                    // long addresses wrap instead of pushing the copy icon off the row.
                    Text(vaultAddress.value!!, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(6.dp))
                    // The icon's content description comes from the bundle's copied text.
                    Icon(Icons.Default.ContentCopy, contentDescription = bundle.depositCopied, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                }
                // Shown only together with the address, as a hint under the tappable row.
                Text(bundle.depositTapCopy, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            } else if (loadError.value == null) {
                // The dash placeholder appears only when there is no address and no load error. If
                // an error is set and there is no address, this slot stays empty.
                Text("Vault: —", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}

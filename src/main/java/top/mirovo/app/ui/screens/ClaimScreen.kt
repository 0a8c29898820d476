/*
 * Renders the vault-claim screen from the ClaimViewModel state, picking which cards to show from a
 * set of state flags. Loading shows a spinner. A locked session shows a log-in card, and a missing
 * vault shows an error card. A loaded vault takes one of two layouts depending on blindVault. Both
 * layouts start a claim through viewModel.executeClaim() and leave the screen through the onBack,
 * onRescue and onLocked callbacks supplied by the caller. The top-bar refresh action re-runs
 * loadClaimInfo, so every card is re-derived from whatever state the view model publishes next.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.ClaimViewModel
import top.mirovo.app.ui.viewmodel.planNoteText

/**
 * Material3's TopAppBar is marked experimental, so the opt-in is needed for it to compile;
 * onRescue and onLocked default to no-ops, so callers that omit them get buttons that do nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClaimScreen(
    onBack: () -> Unit,
    onRescue: () -> Unit = {},
    onLocked: () -> Unit = {}
) {

    val s = currentStrings()
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // ClaimViewModel survives recomposition and configuration changes instead of being rebuilt on
    // every frame.
    val viewModel: ClaimViewModel = viewModel()
    // The State holder is kept under its own name because it is handed as-is to
    // ClaimScreenColumnContent and ClaimParticipantsContent, while the delegated state below gives
    // this function plain property reads that trigger recomposition whenever the view model emits.
    val stateRef = viewModel.state.collectAsState()
    val state by stateRef

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(s.claimTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back)
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.loadClaimInfo() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = s.refresh)
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The loading spinner is independent of the other checks, and every other top-level
            // card tests !state.isLoading, so while loading nothing else is drawn.
            if (state.isLoading) {
                Card {
                    Column(
                        Modifier.fillMaxWidth().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }

            // Shown only after loading finishes; it hands control to the caller through onLocked
            // rather than retrying here.
            if (!state.isLoading && state.sessionLocked) {
                Card {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.LockOpen,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(48.dp),
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            s.sessionLocked,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            s.sessionLockedMessage,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = onLocked,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                        ) {
                            Text(s.logIn)
                        }
                    }
                }
            }

            // The !sessionLocked test keeps this card and the log-in card from appearing together:
            // a locked session without a vault shows only the log-in card.
            if (!state.isLoading && !state.hasVault && !state.sessionLocked) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Icon(
                            Icons.Filled.Warning, 
                            contentDescription = s.cdWarning,
                            tint = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(s.vaultNotLoadedLabel, fontWeight = FontWeight.Bold)
                        // The error line is optional: with no errorMessage the card shows just the
                        // icon and the not-loaded label.
                        state.errorMessage?.let { Text(it) }
                    }
                }
            }

            // blindVault selects a reduced layout; the else branch covers every other case,
            // including loading and a missing vault, which the inner check below then filters out.
            if (!state.isLoading && state.hasVault && state.blindVault) {
                Card {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            s.claimTitle,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            s.claimDesc,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Each row falls back to a placeholder when its source is null, so a vault
                        // with no claimInfo or condition still renders four rows, showing
                        // s.statusUnknown and dashes.
                        ClaimDetailRow(s.vaultStatusLabel, state.claimInfo?.claimStatusName() ?: s.statusUnknown)
                        ClaimDetailRow(s.graceRemaining, state.condition?.formattedGraceRemaining ?: "-")
                        ClaimDetailRow(s.heartbeatCountdown, state.condition?.formattedHeartbeat ?: "-")
                        ClaimDetailRow(s.identityNameLabel, state.condition?.ownerName ?: "-")
                    }
                }

                // In this layout the error sits directly under the details card, and the value is
                // re-read and forced non-null inside the branch that just checked it.
                if (state.errorMessage != null) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        )
                    ) {
                        Text(
                            state.errorMessage!!,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }

                if (state.isProcessing) {
                    Card {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(16.dp))
                            Text(s.processingClaim)
                        }
                    }
                }

                // The button disappears, rather than greying out, once a success message exists or
                // a claim is in progress, so this layout can never start a second claim while one
                // is pending.
                if (state.canClaim && state.successMessage == null && !state.isProcessing) {
                    Button(
                        onClick = { viewModel.executeClaim() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = state.canClaim && !state.isProcessing,
                    ) {
                        Icon(Icons.Filled.LockOpen, contentDescription = s.cdLockOpen)
                        Spacer(Modifier.width(8.dp))
                        Text(s.claimNow)
                    }
                }

                Spacer(Modifier.height(8.dp))
                // This outlined button only navigates back; its label and block icon are the sole
                // visual difference from an ordinary back action.
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Icon(Icons.Filled.Block, contentDescription = s.cdBlock)
                    Spacer(Modifier.width(8.dp))
                    Text(s.claimDisabled)
                }
            } else {
            // Guards the non-blind layout: the else branch is also reached while loading or
            // without a vault, and in those cases nothing below is drawn.
            if (!state.isLoading && state.hasVault) {
                Card {
                    Column(Modifier.padding(16.dp)) {
                        ClaimDetailRow(s.claimTitle, state.claimInfo?.claimStatusName() ?: s.notSet)
                        ClaimDetailRow(s.dueTimeLabel, state.claimInfo?.formatDueTime() ?: s.notSet)
                        // A null plan or an override of zero or less hides the row; an override of
                        // 300 shows "300s".
                        if ((state.plan?.aliveOverrideSec ?: 0) > 0) {
                            ClaimDetailRow(s.plannedGraceAliveReset, "${state.plan?.aliveOverrideSec}s")
                        }
                        // A ClaimScreenColumnContent is built from the strings and the State
                        // holder, and its invoke() runs inside a with scope so it emits into this
                        // Column.
                        with(ClaimScreenColumnContent(s, stateRef)) { invoke() }
                        ClaimParticipantsContent(s, stateRef)
                    }
                }

                // 自定义宽限期 分级提示卡
                val planCardColor = when {
                    state.canClaim -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceVariant
                }
                Card(colors = CardDefaults.cardColors(containerColor = planCardColor)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(
                            s.gracePeriodTitle,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        // A planReason overrides both canClaim messages below. When there is no
                        // reason, canClaim is false and plan is null, the card holds only its
                        // title.
                        if (state.planReason != null) {
                            Text(
                                planNoteText(s, state.planReason),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                        } else {
                            when {
                                state.canClaim -> {
                                    // The same remaining seconds fill both placeholders with
                                    // integer division: 172800 gives {seconds}=172800 and
                                    // {days}=2, and 86399 gives {days}=0.
                                    val msg = s.planAllowed
                                        .replace("{seconds}", state.planRemainingSec.toString())
                                        .replace("{days}", (state.planRemainingSec / 86400).toString())
                                    Text(msg, color = MaterialTheme.colorScheme.onPrimaryContainer)
                                }
                                state.plan != null -> {
                                    // A total of zero or less puts "?" in both placeholders.
                                    // Otherwise minutes and days are truncated: 3600 gives
                                    // {minutes}=60 and {days}=0.
                                    val msg = s.planCanResetGraceBeforeClaim
                                        .replace("{minutes}", state.planTotalSec.takeIf { it > 0 }?.let { it / 60 }?.toString() ?: "?")
                                        .replace("{days}", state.planTotalSec.takeIf { it > 0 }?.let { (it / 86400).toString() } ?: "?")
                                    Text(msg)
                                }
                            }
                        }
                    }
                }

                // The planReason note appears a second time here next to the action button, and
                // onRescue lets the caller route to its rescue flow.
                if (state.planReason != null) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        )
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                planNoteText(s, state.planReason),
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = onRescue,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(s.rescueVault)
                            }
                        }
                    }
                }

                // f2Signals is a list of (slot, hitAt) pairs. The card is drawn only when at least
                // one exists and lists them in ascending slot order.
                if (state.f2Signals.isNotEmpty()) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                        )
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                s.f2AttackSignals,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(8.dp))
                            val signals = state.f2Signals.sortedBy { it.first }
                            signals.forEach { (slot, hitAt) ->
                                val ts = if (hitAt != null) java.time.Instant.ofEpochSecond(hitAt) else null
                                // slotLabelWithIndex is treated as a java.lang.String format
                                // pattern, so it must hold exactly one placeholder that accepts
                                // the slot value.
                                val label = s.slotLabelWithIndex.format(slot)
                                Text("$label: ${ts ?: "—"}")
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(
                                s.multiDeviceExplanation,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // The explanation is hidden once a plan note or a success message takes over, and
                // it uses the same condition as the claim button further down.
                if (state.planReason == null && state.successMessage == null) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer
                        )
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(s.claimVaultExplanation)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                s.claimVaultExplanation2,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // Unlike the blind layout, the error here is placed after the explanation cards
                // and coloured with the scheme's error colour.
                if (state.errorMessage != null) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Text(
                            text = state.errorMessage!!,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }

                // After a successful claim, this card offers the route back to the home screen
                // through onBack. The condition above also hides the claim button at this point.
                if (state.successMessage != null) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        )
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                state.successMessage!!,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = onBack,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(s.backToHome)
                            }
                        }
                    }
                }

                // 处理中指示
                if (state.isProcessing) {
                    Card {
                        Column(
                            Modifier.fillMaxWidth().padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator()
                            Spacer(Modifier.height(16.dp))
                            Text(s.processingClaim)
                        }
                    }
                }

                // Here the button stays visible and is only disabled when canClaim is false or a
                // claim is running. In the blind layout it is removed instead.
                if (state.planReason == null && state.successMessage == null) {
                    Button(
                        onClick = { viewModel.executeClaim() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = state.canClaim && !state.isProcessing,
                    ) {
                        Icon(Icons.Filled.LockOpen, contentDescription = s.cdLockOpen)
                        Spacer(Modifier.width(8.dp))
                        Text(s.claimNow)
                    }
                }

                // The footer note is drawn at the bottom of every non-blind layout that has a
                // vault, whatever the other flags say.
                Text(
                    s.claimInfoNote,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }
            }
        }
    }
}

/**
 * Lays out one label/value pair across the full width: SpaceBetween pushes the value to the right
 * edge, and top alignment keeps both texts on the first line when either wraps.
 */
@Composable
private fun ClaimDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

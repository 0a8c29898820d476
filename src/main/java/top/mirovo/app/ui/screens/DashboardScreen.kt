/*
 * Renders the vault dashboard as one scrolling column: status, vault details, term-end and
 * closed-vault alerts, a heartbeat panel and a tab row of action buttons. Everything shown is
 * rebuilt on each recomposition from the two state flows of DashboardViewModel. Buttons either
 * call a view-model method (refresh, runSweepPayout, manualHeartbeat) or one of the callbacks
 * passed in; no navigation happens here. modeInt decides which cards and tabs appear, and the same
 * mode checks are repeated in availableTabs, topTabs and the tab bodies, so they must change
 * together. showHbInfo is shared: the heartbeat card and the tab rows both set it, but only the
 * heartbeat card composes the dialog.
 */
package top.mirovo.app.ui.screens

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.viewmodel.DashboardViewModel

/**
 * Every click that leaves the screen goes through a parameter. The defaulted callbacks do nothing
 * when omitted, so a caller passing only onAboutClick and onSettingsClick gets a dashboard whose
 * vault buttons are inert. The opt-ins cover TopAppBar and basicMarquee.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun DashboardScreen(
    onAboutClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onDepositClick: () -> Unit = {},
    onClaimClick: () -> Unit = {},
    onRescueClick: () -> Unit = {},
    onHeirsClick: () -> Unit = {},
    onExitVaultClick: () -> Unit = {},
    onCreateNewVaultClick: () -> Unit = {},
    onExitAppClick: () -> Unit = {},
    onResumeSetupClick: () -> Unit = {}
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same
    // DashboardViewModel survives recomposition and configuration changes, and its flows keep
    // their values.
    val vm: DashboardViewModel = viewModel()
    // Reading through collectAsState means any new emission of state or hb recomposes the screen,
    // which rebuilds every derived value below.
    val stateRef = vm.state.collectAsState()
    val state by stateRef
    val hbRef = vm.hb.collectAsState()
    val hb by hbRef

    // Skip the refresh on first composition; refresh when the screen is shown again
    var skipFirst by rememberSaveable { mutableStateOf(true) }
    // LaunchedEffect(Unit) runs once each time this composable enters composition. On the very
    // first entry skipFirst is true, so only the flag flips. rememberSaveable restores false when
    // the screen comes back from the back stack or is recreated after a configuration change, and
    // those later entries call vm.refresh().
    LaunchedEffect(Unit) {
        if (skipFirst) { skipFirst = false; return@LaunchedEffect }
        vm.refresh()
    }

    // Plain remember, so an open heartbeat dialog closes if the screen is recreated. The heartbeat
    // card button and the tab action rows set it; only the dialog inside the heartbeat card reads
    // it.
    val showHbInfoRef = remember { mutableStateOf(false) }
    var showHbInfo by showHbInfoRef
    // Localised strings. Every visible label below comes from here except the "Status:" and
    // "Strategy" literals.
    val s = currentStrings()

    // Sweep-payout status text
    val sweepPayoutMsg = when (state.sweepPayoutPhase) {
        "paid"    -> s.dashSweepPayoutDone
        "error"   -> s.dashSweepPayoutError.replace("%e", state.sweepPayoutNote)
        "waiting" -> s.dashSweepPayoutWaiting.replace("%n", state.sweepPayoutNote)
        "nothing" -> s.dashSweepPayoutNothing
        "sweep"   -> s.dashSweepPayoutSweep
        "matured" -> s.dashSweepPayoutMatured
        else      -> ""
    }

    // Available tabs based on the vault mode
    val mode = state.modeInt
    // Logical tab ids are 0 for F1, 1 for F2 and 2 for F3. Id 2 is in every branch, so the list is
    // never empty and first() below cannot throw. For example, hasVault with mode 3 gives [1, 2];
    // no vault, mode 5 or any unlisted mode gives only [2]. topTabs further down must stay in step
    // with these checks.
    val availableTabs = when {
        // Without a vault the mode is not looked at.
        !state.hasVault   -> listOf(2)
        mode == 1         -> listOf(0, 2)
        mode == 4         -> listOf(0, 2)
        mode == 2         -> listOf(1, 2)
        mode == 3         -> listOf(1, 2)
        else              -> listOf(2)
    }

    // Tab picked by the user; used only while it is still available
    var selectedTabOverride by remember { mutableStateOf<Int?>(null) }

    // Only "ACTIVE" and "TERM ENDED" have their own wording. Every other status, "CLOSED"
    // included, falls through to the no-payouts text.
    val blindStatus = when (state.status) {
        "ACTIVE"     -> s.blindStatusActive
        "TERM ENDED" -> s.blindStatusClosedPayout
        else         -> s.blindStatusNoPayouts
    }

    // Default tab = first available
    val selectedTab = selectedTabOverride?.takeIf { it in availableTabs } ?: availableTabs.first()

    // The title is capped at 200 dp so the year and the two action buttons keep room. The scaffold
    // padding is applied before verticalScroll, so content clears the top bar, while the inner 16
    // dp inset scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = s.appName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 200.dp)
                    )
                },
                actions = {
                    Text(
                        text = "© ${vm.appYear}",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                    TextButton(onClick = onAboutClick) { Text(s.tabAbout, style = MaterialTheme.typography.bodySmall) }
                    TextButton(onClick = onSettingsClick) { Text(s.tabSettings, style = MaterialTheme.typography.bodySmall) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // Status blind
            Card {
                // The dot and the status text share a row so the dot lines up with the title.
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only "ACTIVE" uses the primary colour. Any other status, including an
                        // empty one, draws the dot in the error colour.
                        val statusColor = when (state.status) {
                            "ACTIVE" -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.error
                        }
                        Text(
                            text = "● ",
                            color = statusColor,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        Text(blindStatus, style = MaterialTheme.typography.titleMedium)
                    }
                    // When the chain name is empty the line is left out, so no blank line appears.
                    if (state.chainName.isNotEmpty()) {
                        Text(
                            state.chainName,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Mode 5 is the closed state throughout this screen; here it adds a no-access
                    // warning under the status.
                    if (mode == 5) {
                        // Closed vault notice
                        Text(
                            text = s.statusClosedNoAccess,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            }

            // Progress while the vault is syncing
            if (state.isSyncing) {
                // The syncing card only adds a spinner row; every other card keeps rendering from
                // the current state meanwhile.
                Card {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Text(s.dashSyncing, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }

            // Vault details; a closed vault shows only its status
            if (mode == 5) {
                // For mode 5 the details card shrinks to the status text, hiding the address,
                // strategy and auto-payout rows.
                Card {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("Status: $blindStatus", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            } else Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The first match wins. A known address shows the vault address. With no
                    // address and no real strategy, the row shows running dots. With no address
                    // but a real strategy, no address row is drawn.
                    when {
                        state.address.isNotEmpty() -> DetailRow(s.depositVaultLabel, state.address)
                        state.strategy.isEmpty() || state.strategy == "-" -> DetailRow(s.dashStrategyAddress, s.dashRestoring, loading = true)
                    }
                    // "-" counts as empty, so a placeholder strategy is never shown as a value.
                    if (state.strategy.isNotEmpty() && state.strategy != "-") {
                        DetailRow("Strategy", state.strategy)
                    }
                    // Auto-payout precedence is running, then collapsed contract, then the raw
                    // status text. If none applies, the row is left out.
                    if (state.autoClaiming) {
                        DetailRow(s.dashAutoPayout, s.dashAutoPayoutRunning)
                    } else if (state.contractCollapsed) {
                        DetailRow(s.dashAutoPayout, s.autoPayoutContractCollapsed)
                    } else if (state.autoClaimStatus.isNotEmpty()) {
                        DetailRow(s.dashAutoPayout, state.autoClaimStatus)
                    }
                    // Vault footer
                    Text(
                        text = s.dashVaultFooter,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }

            if (state.hasVault && mode != 5) Card { DashboardBalanceContent(s, stateRef) }

            // Error
            if (state.errorMessage != null) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) { VaultErrorText(stateRef) }
            }

            // Sweep-payout card
            if (state.hasVault && state.sweepPayoutAvailable && state.status != "CLOSED") {
                // The card stays hidden without a vault or when status is "CLOSED", even if
                // sweepPayoutAvailable is set.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    )
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(s.dashSweepPayoutTitle, style = MaterialTheme.typography.titleSmall)
                        // sweepPayoutMsg comes from sweepPayoutPhase. For "error" and "waiting",
                        // the %e or %n placeholder is replaced by sweepPayoutNote; an unknown
                        // phase leaves this line empty.
                        Text(sweepPayoutMsg, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                        // The button is disabled in the "paid" and "sweep" phases, so a payout
                        // cannot be started twice; "sweep" still shows the click label while
                        // greyed out. Every other phase, including "error" and unknown ones, can
                        // call runSweepPayout again.
                        Button(
                            onClick = { vm.runSweepPayout(checkOnly = state.sweepDonePayout) },
                            enabled = state.sweepPayoutPhase != "paid" && state.sweepPayoutPhase != "sweep",
                            modifier = Modifier.padding(top = 8.dp)
                        ) {
                            // Before a result (while running too) and once matured, DashboardSweepButtonLabel
                            // gives the label; with the sweep-done marker the click only checks.
                            if (state.sweepPayoutPhase == "" || state.sweepPayoutPhase == "matured")
                                DashboardSweepButtonLabel(s, state.sweepPayoutPhase == "matured", state.sweepDonePayout, stateRef)
                            else Text(
                                when (state.sweepPayoutPhase) {
                                    "paid"  -> s.dashSweepPayoutPaid
                                    "sweep" -> s.dashSweepPayoutClick
                                    "error" -> s.dashSweepPayoutRetry.uppercase()
                                    else    -> s.dashSweepPayoutClick
                                }
                            )
                        }
                    }
                }
            }

            // Term ended while the vault is closing on its own
            if (state.hasVault && state.termExpired) {
                // At most one of the two term-ended cards appears. This one needs k2Closing and
                // the next one needs it false; both exclude "CLOSED" and mode 5.
                if (state.status != "CLOSED" && mode != 5 && state.k2Closing) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer
                        )
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(s.dashTermEnded, style = MaterialTheme.typography.titleSmall)
                            Text(s.dashK2Vault, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                            Text(s.dashK2ClosingNote, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
                            TextButton(
                                onClick = onRescueClick,
                                modifier = Modifier.padding(top = 4.dp)
                            ) {
                                // Rescue is drawn in the error colour to set it apart from the
                                // neutral actions above it.
                                Text(s.dashRescue.uppercase(), color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }

            if (state.hasVault && state.termExpired && state.status != "CLOSED") {
                if (mode != 5 && !state.k2Closing) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                s.blindStatusClosedPayout,
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onErrorContainer
                            )
                            // k1Revocable chooses between recommending the next period and stating
                            // that the deposit is locked.
                            Text(
                                text = if (state.k1Revocable)
                                    s.dashNextPeriodRecommended
                                else
                                    s.dashDepositLocked,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                            // This card offers heirs and rescue together. Its rescue button calls
                            // the same callback as the one in the k2Closing card.
                            OutlinedButton(
                                onClick = onHeirsClick,
                                modifier = Modifier.padding(top = 8.dp)
                            ) { Text(s.dashHeirs.uppercase()) }
                            TextButton(
                                onClick = onRescueClick,
                                modifier = Modifier.padding(top = 4.dp)
                            ) {
                                Text(s.dashRescue.uppercase(), color = MaterialTheme.colorScheme.error)
                            }
                            // No heirs: explain what happens next
                            if (state.heirsInfo.isEmpty()) {
                                // The note appears only when heirsInfo is empty. That is the same
                                // condition under which the F2 tab adds its rescue row.
                                Text(
                                    s.dashBeginnerNeverParted,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier.padding(top = 8.dp)
                                )
                            }
                        }
                    }
                }
            }

            // Closed vault alert
            if (state.hasVault) {
                // A closed vault gets its own alert with two ways out. onResumeSetupClick sits
                // under the new-vault label, and onExitVaultClick under the exit label.
                if (mode == 5) Card {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            s.dashVaultClosed,
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.error
                        )
                        Text(
                            text = s.vaultClosedWarning,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 6.dp)
                        )
                        Text(
                            s.dashClosedRerun,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        OutlinedButton(
                            onClick = onResumeSetupClick,
                            modifier = Modifier.padding(top = 8.dp)
                        ) { Text(s.dashNewVaultBtn) }
                        OutlinedButton(
                            onClick = onExitVaultClick,
                            modifier = Modifier.padding(top = 4.dp)
                        ) { Text(s.dashExitVaultBtn) }
                    }
                }
            }

            // The heartbeat panel never appears without a vault or for mode 5. It is the only
            // place the dialog is composed, so setting showHbInfo from a tab has an effect only
            // while this card is present. Both tab rows that set it are limited to non-closed
            // vaults.
            if (state.hasVault && mode != 5) Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    // hbProgress turns the heartbeat state into the bar progress, a breathing flag
                    // and a hint. The hint is shown under the text and reused as the dialog body.
                    val hbX = DashboardViewModel.hbProgress(hb)
                    HbDot(hbX.progress, modifier = Modifier.padding(bottom = 8.dp).fillMaxWidth().height(19.dp))
                    // rememberInfiniteTransition sits inside the if, and Compose keys remembered
                    // state by call position. So the transition exists only while breathing is
                    // true. Alpha runs from 0.5 to 1 over 500 ms and back, a one-second pulse.
                    val runner = if (hbX.breathing) {
                        val inf = rememberInfiniteTransition()
                        val a by inf.animateFloat(
                            initialValue = 0.5f, targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                tween(500, easing = LinearEasing), RepeatMode.Reverse
                            )
                        )
                        Modifier.alpha(a)
                    } else Modifier
                    // The text is kept to one line. basicMarquee scrolls text that does not fit,
                    // and runner adds the pulse only while breathing.
                    Text(
                        text = DashboardViewModel.hbReadableText(hb),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        modifier = Modifier
                            .basicMarquee()
                            .then(runner)
                    )
                    Text(
                        text = hbX.hint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Manual Heartbeat opens the info dialog
                    if (state.status == "ACTIVE") {
                        // Shown only while status is "ACTIVE" and disabled while hb.busy. The
                        // click only opens the dialog; the heartbeat itself starts from the
                        // dialog's confirm button.
                        OutlinedButton(
                            onClick = { showHbInfo = true },
                            enabled = !hb.busy,
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .fillMaxWidth()
                                .heightIn(min = 40.dp)
                        ) {
                            Text(
                                s.hbManualBtn.uppercase(),
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                // Vault details with the heartbeat section and the heartbeat dialog
                DashboardCardContent(s, showHbInfoRef, onResumeSetupClick, stateRef, vm, hbRef)
            }

            // Without a vault the content ends with the create and exit buttons. The tab row that
            // follows then holds only F3.
            if (!state.hasVault) {
                // Closed-vault banner after a restore, shown only while there is no open vault
                if (state.restoredClosedNotice) {
                    // restoredClosedNotice is read only inside this no-vault branch, so the banner
                    // cannot appear once a vault exists.
                    Card(colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = s.onbRestoredClosedBannerTitle,
                                style = MaterialTheme.typography.titleSmall)
                            Text(
                                text = s.onbRestoredClosedBannerBody,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                // This button calls onCreateNewVaultClick. The closed-vault alert uses the same
                // label but calls onResumeSetupClick.
                Button(
                    onClick = onCreateNewVaultClick,
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) { Text(s.dashNewVaultBtn.uppercase()) }
                Spacer(Modifier.height(4.dp))
                // Exit the app when there is no vault
                OutlinedButton(
                    onClick = onExitAppClick,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp)
                ) { Text(s.onbExitApp.uppercase(), textAlign = TextAlign.Center) }
            }

            // Visible tabs, built from the same checks as availableTabs, with F3 always added
            // last. Each TabDef carries its logical id, so list position and id differ whenever F1
            // or F2 is missing.
            val topTabs = buildList {
                if (state.hasVault && (mode == 1 || mode == 4)) add(TabDef(0, s.tabF1))
                if (state.hasVault && (mode == 2 || mode == 3)) add(TabDef(1, s.tabF2))
                add(TabDef(2, s.tabF3))
            }
            // Maps the logical selectedTab to a position in topTabs. Example: mode 2 gives [F2,
            // F3], and selectedTab 1 sits at position 0. If the id were absent, indexOfFirst
            // returns -1 and coerceAtLeast(0) falls back to the first tab.
            val tabIdx = topTabs.indexOfFirst { it.index == selectedTab }.coerceAtLeast(0)
            TabRow(selectedTabIndex = tabIdx) {
                // A click stores the logical id rather than the position i, so the choice keeps
                // meaning the same tab when the list changes. If a mode change removes that tab,
                // selectedTab falls back to the first available one. The stored override comes
                // back into use if the tab returns.
                topTabs.forEachIndexed { i, tab ->
                    Tab(selected = tabIdx == i, onClick = { selectedTabOverride = topTabs[i].index }) {
                        Text(tab.label, style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            // selectedTab is always an id from availableTabs, so exactly one branch runs.
            when (selectedTab) {
                // F1 tab
                0 -> {
                    // Deposits are offered only until the term expires.
                    if (!state.termExpired) {
                        ActionRow(s.menuDeposit, onDepositClick)
                    }
                    // Tab 0 exists only for modes 1 and 4. So claim appears here in mode 1 before
                    // expiry, unless f2NoPayouts is set; mode 4 gets no claim row.
                    if (mode == 5 || (!state.termExpired && mode == 1 && !state.f2NoPayouts)) {
                        ActionRow(s.menuClaim, onClaimClick)
                    }
                    // Opens the same dialog as the heartbeat card button, under the same "ACTIVE"
                    // and busy conditions.
                    if (mode != 5 && state.status == "ACTIVE") {
                        ActionRow(
                            s.hbManualBtn,
                            { showHbInfo = true },
                            enabled = !hb.busy
                        )
                    }
                    // In F1, rescue appears only for mode 4.
                    if (mode == 4) ActionRow(s.menuRescue, onRescueClick,
                        textColor = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Exit stays available in F1 even after expiry. F2 hides it then.
                    ActionRow(s.menuExitVault, onExitVaultClick)
                }
                // F2 tab
                1 -> {
                    // Before expiry F2 offers both deposit and claim; after expiry, neither.
                    if (!state.termExpired) {
                        ActionRow(s.menuDeposit, onDepositClick)
                        ActionRow(s.menuClaim, onClaimClick)
                    }
                    if (state.status == "ACTIVE") {
                        ActionRow(
                            s.hbManualBtn,
                            { showHbInfo = true },
                            enabled = !hb.busy
                        )
                    }
                    // Heirs is always listed in F2, and rescue joins it only while heirsInfo is
                    // empty.
                    ActionRow(s.menuHeirs, onHeirsClick,
                        textColor = MaterialTheme.colorScheme.error)
                    // Rescue only while there are no heirs
                    if (state.heirsInfo.isEmpty()) ActionRow(s.menuRescue, onRescueClick,
                        textColor = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    if (!state.termExpired) {
                        ActionRow(s.menuExitVault, onExitVaultClick)
                    }
                }
                // F3 tab: about and settings
                2 -> {
                    // F3 repeats the About and Settings actions from the top bar, so it always has
                    // content.
                    ActionRow(s.menuAbout, onAboutClick)
                    ActionRow(s.actionSettings, onSettingsClick)
                }
            }

            // A fixed label in the outline colour closes the scroll column, below whichever tab
            // body is shown.
            Text(
                text = "MiroVo v1.0.0-b352-vc344",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}

/** Dashboard tab: index and label. */
private data class TabDef(val index: Int, val label: String)

/** Outlined action row with upper-case text. */
@Composable
private fun ActionRow(text: String, onClick: () -> Unit, textColor: Color = Color.Unspecified, fontSize: TextUnit = 12.sp, enabled: Boolean = true) {
    /**
     * Each action row fills the width with at least 40 dp of height. The label is upper-cased
     * here, so callers pass normal-case strings, and it wraps to at most two lines. An Unspecified
     * textColor leaves the button's own content colour in effect.
     */
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp)) {
        Text(text.uppercase(), color = textColor, fontSize = fontSize, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/** One row: hint on the left, value on the right. loading=true → running dots */
@Composable
fun DetailRow(label: String, value: String, loading: Boolean = false) {
    // SpaceBetween pushes the label to the start and the value to the end. Top alignment keeps
    // both at the top if a long value, such as an address, wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        // With loading true the value argument is ignored, and running dots take its place.
        if (loading) {
            RunningDots()
        } else {
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        }
    }
}

/** Three bold "running" dots with a pulsing brightness wave. */
@Composable
fun RunningDots(modifier: Modifier = Modifier) {
    // One shared infinite transition drives all three dots; its label only names it for tooling.
    val inf = rememberInfiniteTransition(label = "runningDots")
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Each dot gets its own animation, offset by i * 180 ms, that is 0, 180 and 360 ms. Each
        // fades between 0.15 and 1 over 500 ms and reverses, so the bright spot appears to move
        // from left to right.
        for (i in 0 until 3) {
            val alpha by inf.animateFloat(
                initialValue = 0.15f, targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    tween(500, delayMillis = i * 180, easing = LinearEasing),
                    RepeatMode.Reverse
                ),
                label = "dot$i"
            )
            // The alpha is applied by copying the text colour rather than with a modifier, so only
            // the glyph fades.
            Text("•", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
        }
    }
}

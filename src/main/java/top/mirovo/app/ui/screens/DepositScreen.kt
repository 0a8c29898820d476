/*
 * Shows the vault's deposit page. All screen state is created here and handed by reference to
 * helper composables and suspend functions, which write back into it. The first effect loads the
 * vault record and address through loadDeposit. The second effect waits until both are set, then
 * reads funds from the daemon on IO and fills the balance texts. The faucet card checks the
 * amount, moves sendStage to 1 and launches sendFaucetDeposit. Errors and successes from every
 * part land in the shared errorMessage and successMessage, which the cards at the bottom show.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.security.MemoryGuard
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Deposit route: vault card with balance and address, the stagenet faucet deposit and the record
 * of an external deposit. The state lives here and is handed to the pieces (DepositLoader,
 * DepositCardContent, SendFaucetDeposit, DepositFormContent); balanceTick reloads the balance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DepositScreen(onBack: () -> Unit) {
    val s = currentStrings()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until loadDeposit fills it. The balance effect, both deposit cards and the
    // vault-mode flag of the top card all depend on it.
    val record = remember { mutableStateOf<VaultRecordEntity?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // When true, both deposit cards are replaced by the dead-vault text, even if a record is
    // loaded.
    val deadVault = remember { mutableStateOf(false) }
    val vaultAddress = remember { mutableStateOf<String?>(null) }
    val totalText = remember { mutableStateOf<String?>(null) }
    val balanceText = remember { mutableStateOf<String?>(null) }
    val lockedText = remember { mutableStateOf<String?>(null) }
    val metaText = remember { mutableStateOf<String?>(null) }
    // Only handed to DepositCardContent; nothing in this function writes it.
    val refreshInSec = remember { mutableStateOf(0) }
    val incomingList = remember { mutableStateOf<List<MoneroConfigPublisher.FundsIncoming>>(emptyList()) }
    val copiedMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val extAmountText = remember { mutableStateOf("") }
    val txHashText = remember { mutableStateOf("") }
    val extProcessing = remember { mutableStateOf(false) }
    // Each increment restarts the balance effect below, because this value is one of its keys.
    // sendFaucetDeposit and DepositFormContent both receive it.
    val balanceTick = remember { mutableStateOf(0) }
    val sendTxid = remember { mutableStateOf<String?>(null) }
    // Faucet send progress. A click sets 1, 3 shows the pending txid line, and the button is
    // enabled only at 0 or 4. sendFaucetDeposit writes the other values.
    val sendStage = remember { mutableStateOf(0) }
    val sendWaitSec = remember { mutableStateOf(0) }
    val amountText = remember { mutableStateOf("") }

    // The pieces write these states, so they run on the main thread (their blocking parts switch to IO).
    LaunchedEffect(Unit) { loadDeposit(s, context, record, loadError, deadVault, vaultAddress) }
    // Balance of the vault address; reloaded after each credited deposit.
    LaunchedEffect(vaultAddress.value, balanceTick.value) {
        // The effect also runs on first composition, before the load has finished. It returns here
        // until both the record and the address exist, and it reruns once loadDeposit sets the
        // address.
        val rec = record.value ?: return@LaunchedEffect
        vaultAddress.value ?: return@LaunchedEffect
        // Yields null when no keys can be derived or fundsStatus throws. The elvis return then
        // keeps the previously shown texts rather than blanking them.
        val fs = withContext(Dispatchers.IO) {
            val k = deriveVaultKeys(context) ?: return@withContext null
            try {
                // The scan starts from VaultMetaPrefs.scanFloor for this record's commitment and
                // publication height. The keys are zeroized in the finally block whether the call
                // succeeds or throws.
                MoneroConfigPublisher.fundsStatus(MoneroConfigPublisher.DEFAULT_DAEMON, k.first, k.second,
                    VaultMetaPrefs.scanFloor(context, rec.commitment, rec.moneroPubHeight, null))
            } catch (e: Exception) { null } finally { MemoryGuard.zeroize(k.first); MemoryGuard.zeroize(k.second) }
        } ?: return@LaunchedEffect
        // The total is unlocked plus locked piconero. For example, 1_000_000_000_000 unlocked and
        // 500_000_000_000 locked give 1_500_000_000_000 before pnrToXmr4 formats it.
        totalText.value = pnrToXmr4(fs.unlockedPiconero + fs.lockedPiconero)
        balanceText.value = pnrToXmr4(fs.unlockedPiconero)
        // The locked line is hidden (null) when nothing is locked, including a value of 0.
        lockedText.value = if (fs.lockedPiconero > 0L) pnrToXmr4(fs.lockedPiconero) else null
        // The incoming count and the reported height, joined by a middle dot. For example, 3
        // transfers at height 1500000 give "3·1500000".
        metaText.value = "${fs.incoming.size}·${fs.height}"
        incomingList.value = fs.incoming
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text(s.menuDeposit) }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back) }
        })
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The mode flag is false while the record is still null, so the card starts out as for
            // a mode other than 1.
            Card { DepositCardContent(this, record.value?.vaultMode == 1, s, context, totalText, balanceText, lockedText, metaText,
                refreshInSec, incomingList, record, vaultAddress, copiedMessage, loadError) }
            if (deadVault.value) {
                Text(s.depositDeadVault, color = MaterialTheme.colorScheme.error)
            } else if (record.value != null) {
                // Stagenet faucet deposit: pending row, then polling until the tx is in a block.
                Card {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        // Every character that is not a digit or '.' is dropped as it is typed, so
                        // "1,5a" becomes "15".
                        OutlinedTextField(value = amountText.value, onValueChange = { v -> amountText.value = v.filter { it.isDigit() || it == '.' } },
                            label = { Text(s.depositAmountLabel) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        // Only the first 16 characters of the txid replace the first "%s" in the
                        // string.
                        if (sendStage.value == 3) Text(s.depositTwPending.replaceFirst("%s", sendTxid.value.orEmpty().take(16)) + "…")
                        // The click handler rejects a non-positive amount or a missing address
                        // before anything launches. It then sets sendStage to 1 synchronously,
                        // which disables the button at once, so a second tap cannot start another
                        // send while the coroutine begins.
                        Button(
                            onClick = {
                                val p = parsePiconero(amountText.value)
                                val addr = vaultAddress.value
                                if (p <= 0L || addr == null) { errorMessage.value = s.depositInvalidAmount; return@Button }
                                errorMessage.value = null; successMessage.value = null; sendStage.value = 1
                                scope.launch { sendFaucetDeposit(p, s, addr, record, sendTxid, sendStage, sendWaitSec, amountText, successMessage, balanceTick, errorMessage) }
                            },
                            enabled = sendStage.value == 0 || sendStage.value == 4,
                            modifier = Modifier.fillMaxWidth(),
                        ) { DepositSendButtonLabel(s) }
                    }
                }
                // The external-deposit form shares errorMessage, successMessage and balanceTick,
                // so its result appears in the same cards below and refreshes the same balance.
                Card { DepositFormContent(s, scope, extAmountText, txHashText, record, errorMessage, extProcessing, successMessage, balanceTick) }
            }
            // One error card covers both failures from actions and failures from the initial load.
            if (errorMessage.value != null || loadError.value != null) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    DepositErrorContent(errorMessage, loadError)
                }
            }
            if (successMessage.value != null) Card { DepositSuccessContent(successMessage) }
        }
    }
}

/*
 * Runs the owner's dashboard, deposit and claim screens under Robolectric on a vault that
 * TestVault publishes, and also calls submitDeposit and K2CloseEngine directly. The setup stores
 * the owner's keys, unlocks with them and writes one vault record and one heir row into
 * SecureDatabase, which the tests then read through the screens' view models. Screens are composed
 * with the Russian strings. The checks wait on visible text because the loads finish on background
 * threads.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.ClaimViewModel
import top.mirovo.app.ui.viewmodel.DashboardViewModel
import top.mirovo.app.ui.viewmodel.UnlockViewModel
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.HeirEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.FaucetClient
import top.mirovo.security.payout.K2CloseEngine
import top.mirovo.testing.TestVault

/** Dashboard, deposit and claim against the stand-in network with a vault from TestVault. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DashDepositClaimTest {
    /**
     * JUnit applies order 0 first, so the host activity rule wraps the compose rule.
     */
    @get:Rule(order = 0) val host = TestVault.hostActivityRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<androidx.activity.ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val s = Strings.forLang("ru")
    private lateinit var p: TestVault.Published
    private lateinit var rec: VaultRecordEntity

    @Before fun vault() {
        TestVault.freshViewModelFactory()
        p = TestVault.publish(app, "Anna" to TestVault.keys().address)
        TestVault.storeOwner(app, p)
        // Fails the setup early if the stored keys cannot unlock the session.
        assertTrue(UnlockViewModel.unlockWithStoredKeys(app))
        // Runs whatever the unlock queued on the main looper, which Robolectric holds until told.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis() / 1000
        // The commitment is the first 32 characters of the publication txid followed by 32 'c'
        // characters. The record points at the published transaction and height, with the test
        // keys' address as payout address.
        rec = VaultRecordEntity(p.txid.take(32) + "c".repeat(32), "", 0L, 0L, now + 3600, now - 10, 600L, now - 60, 1, 100, "", "", "", "", "",
            1, 0L, false, vaultMode = 2, chainVersion = 15, ownerReceives = 0, payoutAddress = TestVault.keys().address,
            moneroPubTxid = p.txid, moneroPubHeight = p.height)
        val db = SecureDatabase.getInstance()!!
        runBlocking {
            db.vaultRecordDao().upsert(rec)
            db.heirDao().upsert(HeirEntity(commitment = rec.commitment, heirIndex = 0, name = "Anna", moneroAddress = p.config.heirs[0].moneroAddress,
                proportion = 10_000, encryptedHeirPubkey = "", addedAt = now))
        }
    }

    /**
     * Polls with substring matching, so a label is found inside a longer line; waitUntil throws
     * once ms passes without a match.
     */
    private fun waitText(t: String, ms: Long = 30_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun dashboardShowsVaultAndStopsSyncing() {
        rule.setContent { DashboardScreen({}, {}) }
        waitText(p.address)
        waitText("4.99")
        // The exact syncing label must be gone, so the dashboard has finished loading.
        assertEquals(0, rule.onAllNodesWithText(s.dashSyncing).fetchSemanticsNodes().size)
        rule.onNodeWithText(s.dashboardCreatedAt).assertExists()
    }

    /** The details card's heartbeat dialog: confirm publishes, which ends at SigningGate; the card shows the gate's refusal with the session text. */
    @Test fun manualHeartbeatFromItsDialogEndsAtTheGate() {
        rule.setContent { DashboardScreen({}, {}) }
        waitText(s.hbTitle)
        // Buttons show their label in capitals; the first match is the card's button, which opens
        // the dialog.
        rule.onAllNodesWithText(s.hbManualBtn.uppercase())[0].performScrollTo().performClick()
        rule.onNodeWithText(s.hbManualInfo).assertExists()
        // The same label now also sits inside the dialog, so the click is limited to the node
        // under a dialog.
        rule.onNode(hasText(s.hbManualBtn.uppercase()) and hasAnyAncestor(isDialog())).performClick()
        waitText(s.hbErrSession, 60_000)
        // The dialog's info text is gone, so the dialog closed after confirming.
        assertEquals(0, rule.onAllNodesWithText(s.hbManualInfo).fetchSemanticsNodes().size)
        // The screen's view model (the activity's) holds the code the text stands for.
        assertEquals("ERR:GATE_BLOCKED", ViewModelProvider(rule.activity)[DashboardViewModel::class.java].hb.value.note)
    }

    @Test fun faucetDepositGoesPendingThenIncluded() {
        rule.setContent { DepositScreen {} }
        waitText(p.address)
        rule.onAllNodesWithText(s.depositAmountLabel)[0].performTextInput("0.5")
        rule.onNodeWithText(s.depositTwSend).performScrollTo().performClick()
        // The pending template holds a %s, so the wait matches only the fixed text before it.
        waitText(s.depositTwPending.substringBefore("%s"))
        // The included text is taken from between its first and second %s, since the values around
        // it are not known ahead.
        waitText(s.depositTwIncluded.substringAfter("%s").substringBefore("%s").trim(), 60_000)
        val td = runBlocking { SecureDatabase.getInstance()!!.vaultRecordDao().getByCommitment(rec.commitment)!!.totalDeposited }
        // The "0.5" that was entered must be recorded as 500_000_000_000, that is 10^12 units per
        // coin.
        assertEquals(500_000_000_000L, td)
    }

    @Test fun externalDepositChecksTheHash() = runBlocking {
        val err = mutableStateOf<String?>(null); val ok = mutableStateOf<String?>(null); val r = mutableStateOf<VaultRecordEntity?>(rec)
        // A made-up 64-character hash is refused with depositVerifyFail; the extra mutable states
        // take the place of the screen's own state.
        submitDeposit("ab".repeat(32), s, rec, 1_000_000_000_000L, mutableStateOf(true), err, r, ok, mutableStateOf(""), mutableStateOf(""), mutableStateOf(0))
        assertEquals(s.depositVerifyFail, err.value)
        val tx = FaucetClient.requestFunding(p.address, 1_000_000_000_000L)
        // Waits for two blocks on top of the funding transaction before its txid is submitted.
        TestVault.waitBlocks(2)
        submitDeposit(tx, s, rec, 1_000_000_000_000L, mutableStateOf(true), err, r, ok, mutableStateOf(""), mutableStateOf(""), mutableStateOf(0))
        // The record held in r now carries the full 10^12 deposit, and a success message is set.
        assertEquals(1_000_000_000_000L, r.value!!.totalDeposited)
        assertTrue(ok.value!!.isNotEmpty())
    }

    /** The claim screen shows what is available and since when; the F2 claim then ends in SigningGate's refusal (Robolectric is not the maker's build). */
    @Test fun claimShowsAvailableAndWhenThenGateRefuses() {
        // A deposit of 2 * 10^12 gives the claim screen an amount to show.
        runBlocking { SecureDatabase.getInstance()!!.vaultRecordDao().upsert(rec.copy(totalDeposited = 2_000_000_000_000L)) }
        // The screen's view model (the activity's) ends its loads before the screen composes: under the compose
        // test rule the screen's collector, resumed on the IO thread by a load, now and then missed it.
        val vm = ViewModelProvider(rule.activity)[ClaimViewModel::class.java]
        // Each poll drains the main looper, then requires that loading has ended and that no
        // coroutine of the view model's scope is still running.
        TestVault.waitFor("claim loaded") { shadowOf(android.os.Looper.getMainLooper()).idle(); !vm.state.value.isLoading && vm.viewModelScope.coroutineContext.job.children.none() }
        rule.setContent { ClaimScreen(onBack = {}, onRescue = {}, onLocked = {}) }
        waitText(s.claimF2Breakdown)
        rule.onNodeWithText("Anna").assertExists()
        fun texts(part: String) = rule.onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        // The failure message lists all matching texts; at least one amount must be nonzero.
        assertTrue(texts(" XMR").toString(), texts(" XMR").any { it.endsWith(" XMR") && it != "0.0000 XMR" })
        // The since-label must be followed by more than five characters, so a time is shown after
        // it.
        assertTrue(texts(s.claimPayoutOpenSince).single().length > s.claimPayoutOpenSince.length + 5)
        rule.onAllNodesWithText(s.claimNow)[0].performScrollTo().performClick()
        // Waits for the gate's refusal text, which the screen shows after the claim.
        waitText("гейт безопасности", 60_000)
        // While a payout runs, neither a second claim nor a reload starts.
        vm._state.value = vm.state.value.copy(isProcessing = true, canClaim = true, errorMessage = "running")
        vm.executeClaim(); vm.loadClaimInfo()
        assertEquals("running", vm.state.value.errorMessage)
    }

    /** The sweep payout, from its card on screen, stops before SigningGate: ConsensusClient's tamper check (placeholder release hash, in force) confirms no unlock block. */
    @Test fun sweepPayoutStopsAtTheConsensusCheck() {
        // Switches the stored vault to mode 5 with termEnd equal to lockEnd, which the dashboard
        // answers with the sweep payout button.
        runBlocking { SecureDatabase.getInstance()!!.vaultRecordDao().upsert(rec.copy(vaultMode = 5, termEnd = rec.lockEnd)) }
        TestVault.online(app)
        rule.setContent { DashboardScreen({}, {}) }
        // The details phase sets the created-at from the publication block, which the close heights need.
        TestVault.waitFor("created-at", 60_000) { rule.waitForIdle(); top.mirovo.security.VaultMetaPrefs.getCreatedAt(app, rec.commitment) > 0 }
        waitText(s.dashSweepPayoutButton)
        rule.onNodeWithText(s.dashSweepPayoutButton).performScrollTo().performClick()
        // The expected error is the template with %e replaced by the wait note that K2CloseEngine
        // gives for 0.
        waitText(s.dashSweepPayoutError.replace("%e", K2CloseEngine.k2WaitNote(0)), 60_000)
    }

    /** Behind the gate: the K2 close heights the sweep waits for. */
    @Test fun k2CloseHeightsFollowTheSchema() {
        val r = rec.copy(deltaSchema = 2, payoutInterval = 2400, termEnd = 100_000, lockEnd = 50_000, moneroPubHeight = 1000)
        // Schema 2 gives (100_000 - 2400 - 40_000) / 120 = 480, so the pair is (1480, 1510).
        assertEquals(Pair(1000L + (100_000 - 2400 - 40_000) / 120, 1000L + (100_000 - 2400 - 40_000) / 120 + 30), K2CloseEngine.closeHeights(r, 40_000))
        // Schema 1 uses 10_000, which is lockEnd minus the 40_000 passed in; 10_000 / 120 = 83
        // after integer division, giving (1083, 1143).
        assertEquals(Pair(1000L + 10_000 / 120, 1000L + 10_000 / 120 + 60), K2CloseEngine.closeHeights(r.copy(deltaSchema = 1), 40_000))
        // Without a publication height there are no close heights.
        assertEquals(null, K2CloseEngine.closeHeights(r.copy(moneroPubHeight = 0), 40_000))
    }
}

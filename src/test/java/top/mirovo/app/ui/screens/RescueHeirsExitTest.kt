/*
 * Runs the owner's rescue, heirs and exit screens under Robolectric, starting from a vault that
 * TestVault publishes with a one-minute term and a creation time one hour back. The setup waits
 * for twelve blocks, stores and unlocks the owner's keys, and writes an open mode 1 vault record,
 * its created-at in VaultMetaPrefs, and one heir with the hash of her K2. The rescue and heirs
 * tests check that a refused close leaves the vault and keys in place. The exit test checks that a
 * confirmed exit removes them.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import top.mirovo.app.ui.MainNavigation
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.print.KitPrinter
import top.mirovo.app.ui.viewmodel.UnlockViewModel
import top.mirovo.security.KeyRetriever
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.HeirEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirCrypto
import top.mirovo.security.heir.HeirSessionStore
import top.mirovo.security.payout.K2CloseEngine
import top.mirovo.testing.TestVault

/** Rescue, heirs and exit screens against the stand-in network, from a stored, funded owner vault. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RescueHeirsExitTest {
    @get:Rule(order = 0) val host = TestVault.hostActivityRule()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val s = Strings.forLang("ru")
    private lateinit var ctx: Application
    private lateinit var p: TestVault.Published
    private lateinit var rec: VaultRecordEntity

    @Before fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        TestVault.freshViewModelFactory()
        TestVault.online(ctx)
        val now = System.currentTimeMillis() / 1000
        p = TestVault.publish(ctx, "Anna" to TestVault.keys().address, termSec = 60, createdAt = now - 3600)
        // Waits for twelve blocks on top of the publication before the keys are stored.
        TestVault.waitBlocks(12)
        TestVault.storeOwner(ctx, p)
        assertTrue(UnlockViewModel.unlockWithStoredKeys(ctx))
        shadowOf(Looper.getMainLooper()).idle() // SessionManager posts UNLOCKED to the main looper
        // The commitment is "c-" plus the txid, and the heirs, payout address and publication
        // fields come from the published config.
        rec = VaultRecordEntity("c-" + p.txid, p.address, 5_000_000_000_000L, 0, now - 60, now - 1800, 0, 0, 1, 100, "", "", "", "",
            p.config.encryptedHeirs, 1, 0, false, vaultMode = 1, chainVersion = 15, ownerReceives = 0, heirsScheme = 1, heirsPercent = 100,
            payoutAddress = p.config.payoutAddress, moneroPubTxid = p.txid, moneroPubHeight = p.height)
        // closeHeights reads this created-at, one hour before now.
        VaultMetaPrefs.setCreatedAt(ctx, rec.commitment, now - 3600)
        runBlocking {
            val db = SecureDatabase.getInstance()!!
            db.vaultRecordDao().upsert(rec)
            // The K2 hash is the SHA-256 hex of the first heir K2, which is the one the heirs test
            // enters later.
            db.heirDao().upsert(HeirEntity(commitment = rec.commitment, heirIndex = 0, name = "Anna", moneroAddress = p.config.heirs[0].moneroAddress,
                proportion = 10_000, encryptedHeirPubkey = "", k2Hash = HeirCrypto.sha256Hex(p.heirK2s[0]), addedAt = now))
        }
    }

    private fun waitText(t: String, ms: Long = 60_000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun rescueShowsPrecheckAndPlanThenCloseIsRefusedByTheCheck() {
        lateinit var vm: RescueViewModel
        // The view model is taken inside the composition so the test can read its state.
        rule.setContent { vm = viewModel(); RescueScreen(onBack = {}, onDashboard = {}) }
        // Under Robolectric ConsensusClient's tamper check refuses and gives no chain tip: the
        // precheck ends with "cannot check the chain" and the close with "waiting for the unlock block" at N+Δ.
        waitText(s.rescueK2PrecheckNoNet)
        // The unlock height is 1800 / 120 = 15 blocks past the publication height, plus 60; for
        // example, height 100 gives 175.
        val unlock = K2CloseEngine.closeHeights(rec, VaultMetaPrefs.getCreatedAt(ctx, rec.commitment))!!.second
        assertEquals(p.height + 1800 / 120 + 60, unlock)
        assertEquals(unlock, vm.state.value.k2UnlockHeight)
        rule.onNodeWithText(s.closePlanConfirm).performClick()
        // The waiting text carries the unlock height in the form "(N+Δ = height)".
        waitText("${s.rescueK2WaitingBlock} (N+Δ = $unlock)")
        rule.onNodeWithText(s.ownerCloseRetryButton).assertExists()
        // Its bug report carries the native crash file that lies in Download/MiroVo.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiroVo/mirovo_native_crash_1.txt")
            .apply { parentFile!!.mkdirs(); writeText("SIGSEGV in pv_close") }
        rule.onNodeWithText(s.bugReportButton).performClick()
        // The started intent wraps the send intent in EXTRA_INTENT, and the report text sits in
        // that inner intent.
        val report = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.contains("SIGSEGV in pv_close"))
        // The refused close deleted nothing: an open record and the stored keys remain.
        runBlocking { assertFalse(SecureDatabase.getInstance()!!.vaultRecordDao().getAllOpen().isEmpty()) }
        assertTrue(KeyRetriever(ctx).hasStoredKeys())
    }

    /** An F2 vault on chain v15: the heirs screen shows why it has no close, and offers none. */
    @Test fun heirsHoldBackTheCloseOfAnF2Vault() {
        // Mode 2 turns the stored record into an F2 vault.
        runBlocking { SecureDatabase.getInstance()!!.vaultRecordDao().upsert(rec.copy(vaultMode = 2)) }
        rule.setContent { HeirsScreen(onBack = {}) }
        waitText(s.rescueF2NoClose)
        waitText("Anna — 100.00%")
        rule.onNodeWithText(s.heirsExecuteButton).assertDoesNotExist()
    }

    @Test fun heirsShowSharesAndBalanceThenCloseIsRefusedByTheGate() {
        lateinit var vm: HeirsViewModel
        rule.setContent { vm = viewModel(); HeirsScreen(onBack = {}) }
        waitText("Anna — 100.00%")
        // Runs on the idle UI thread: sets the heir's K2 at index 0 in hex, then verifies it.
        rule.runOnIdle { vm.setK2(0, TestVault.hex(p.heirK2s[0])); vm.verifyKeys() }
        rule.onNodeWithText(s.heirsCheckBalance).performScrollTo().performClick()
        waitText(" XMR")
        waitText(p.address)
        rule.onNodeWithText(s.heirsExecuteButton).performScrollTo().performClick()
        waitText(s.closePlanTotal)
        rule.onNodeWithText(s.closePlanConfirm).performClick()
        // Waits until the close sets an error; the success message must stay null.
        rule.waitUntil(60_000) { vm.state.value.errorMessage != null }
        assertTrue(vm.state.value.errorMessage!!, vm.state.value.successMessage == null)
        runBlocking { assertFalse(SecureDatabase.getInstance()!!.vaultRecordDao().getAllOpen().isEmpty()) }
    }

    @Test fun exitReprintsTheKitThenYesAfterTheTickWipesAndLeavesForSetup() {
        // Writes a small cached kit PDF, so the test can check that it survives the reprint and is
        // gone after the exit.
        KitPrinter.cachedPdfFile(ctx).writeBytes("%PDF-1.4 kit".toByteArray())
        var exited by mutableStateOf(false)
        // After the exit, the next start: MainNavigation composed anew, as behind MainActivity's gate.
        rule.setContent { if (exited) MainNavigation() else ExitVaultScreen(onBack = {}, onExitComplete = { exited = true }) }
        rule.onNodeWithText(s.exit_and_erase_confirm).performClick()
        // Yes stays disabled until the box is ticked.
        rule.onNodeWithText(s.yes).assertIsNotEnabled()
        rule.onNodeWithText(s.exitVaultPdfReprint).performClick()
        // The reprint reaches PrintManager, which logs that printing is not available.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
        assertTrue(KitPrinter.cachedPdfFile(ctx).exists())
        // onNode requires a single match, so this is the one toggleable node, the tick box that
        // enables yes.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText(s.yes).performClick()
        // The view model's steps wait on the main looper's clock, which Robolectric moves only when told.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); exited }
        // Keys, the database file, the cached PDF and the heir session must all be gone, and setup
        // must be shown.
        assertFalse(KeyRetriever(ctx).hasStoredKeys())
        assertFalse(ctx.getDatabasePath("vault.db").exists())
        assertFalse(KitPrinter.cachedPdfFile(ctx).exists())
        assertFalse(HeirSessionStore.hasSession(ctx))
        waitText(s.setupNewVault)
    }
}

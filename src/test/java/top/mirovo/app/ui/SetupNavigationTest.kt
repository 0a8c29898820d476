package top.mirovo.app.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.MutableLiveData
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import org.robolectric.shadows.ShadowLog
import top.mirovo.app.ui.print.KitPrinter
import top.mirovo.security.KeyRetriever
import top.mirovo.security.monero.FaucetClient
import top.mirovo.stubs.PdfDocumentStandIn
import android.os.Looper
import top.mirovo.security.session.SessionManager
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.UnlockViewModel
import top.mirovo.testing.TestVault

/** Restores through MainNavigation as the app composes it behind the gate: setup, CREATE_PIN, dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SetupNavigationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0) val host = TestVault.hostActivityRule()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val s = Strings.forLang("ru")

    @Before fun reset() {
        TestVault.freshViewModelFactory()
        // SessionManager outlives a test in this JVM: start from a clean, uninitialized session, as a new process does.
        SessionManager.lock(); shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        (SessionManager::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(SessionManager)
            as MutableLiveData<SessionManager.State>).value = SessionManager.State.UNINITIALIZED
    }

    private fun waitText(t: String) = TestVault.waitFor(t, 90_000) {
        rule.waitForIdle(); rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun type(tag: String, v: String) = rule.onNodeWithTag(tag).performScrollTo().performTextInput(v)
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    /** The text shown right after [label] on screen, as a detail row or a card shows its value. */
    private fun valueAfter(label: String) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.zipWithNext().firstOrNull { it.first == label }?.second

    /** From CREATE_PIN: a mismatch is refused, a match stores the PIN and the dashboard opens on the vault. */
    private fun pinThenDashboard(p: TestVault.Published) {
        waitText(s.setupCreatePin)
        type("pin", "123456"); type("pin2", "654321"); click(s.setupSavePin)
        waitText(s.setupErrPinMismatch)
        rule.onNodeWithTag("pin2").performTextClearance(); type("pin2", "123456"); click(s.setupSavePin)
        waitText(p.address)
        // Created two days ago, the vault is past its one-day lock and inside its term: active, with the F1 heartbeat row.
        waitText(s.blindStatusActive); waitText(s.hbTitle)
        assertTrue(UnlockViewModel.verifyPin(app, "123456"))
    }

    /** New vault on screen: parameters, heirs, the kit shown and printed, the deposit seen, publication refused by the fee check. */
    @Test @Config(shadows = [PdfDocumentStandIn::class]) fun newVaultUpToThePublicationRefusedByTheFeeCheck() {
        TestVault.network()
        rule.setContent { MainNavigation() }
        click(s.setupNewVault)
        waitText("Итого: 365 дн. 0 ч.")
        rule.onNodeWithText("Адрес Monero (STAGENET)").performTextInput(TestVault.keys().address)
        click(s.setupNext)
        type("heirName0", "Ann"); type("heirAddress0", TestVault.keys().address)
        click(s.setupNext)
        waitText(s.setupPrintKit)
        val address = rule.onAllNodes(SemanticsMatcher("a vault address") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("^5\\w{94}$").matches(it.text) } == true
        }, useUnmergedTree = true).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        click(s.setupPrintKit)
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
        assertTrue(KitPrinter.cachedPdfFor(app, address)!!.exists())
        // A kit printed with no vault address is bound to no vault, not to the earlier one.
        KitPrinter.print(app, s.setupKitTitle, s.setupKitWarning, emptyList())
        assertNull(KitPrinter.cachedPdfFor(app, address))
        click(s.setupNext)
        FaucetClient.requestFunding(address, 2_000_000_000_000L)
        TestVault.waitFor("deposit seen", 90_000) {
            click(s.setupRefresh); Thread.sleep(300); rule.waitForIdle()
            rule.onAllNodesWithText("2.000000", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        click(s.setupPublish)
        waitText(s.setupFeeRefused)
        assertFalse(KeyRetriever(app).hasStoredKeys())
    }

    /**
     * The words find a brief publication (created two days ago, one-day lock, hourly payouts): the app builds its plan
     * from it. The dashboard's funds read fills the balance cache, so after the deposit screen the vault's 5 XMR count
     * as deposited and the due payout is claimable.
     */
    @Test fun restoreFromK1WordsAndK2OpensTheDashboard() {
        val brief = JSONObject().put("schema_version", 2).put("mode", "F1").put("created_at", System.currentTimeMillis() / 1000 - 2 * 86400L)
            .put("term_sec", 365 * 86400L).put("lock_sec", 86400L).put("payout_sec", 3600L)
        val p = TestVault.publish(app, "Ann" to TestVault.keys().address, brief = brief)
        rule.setContent { MainNavigation() }
        click(s.setupRestoreK1)
        type("k1", p.mnemonic); type("k2", TestVault.hex(p.k2)); type("height", p.height.toString())
        click(s.setupRestore)
        pinThenDashboard(p)
        click(s.menuDeposit.uppercase()); waitText(s.depositAmountLabel)
        rule.onNodeWithContentDescription(s.back).performClick()
        TestVault.waitFor("deposited", 60_000) {
            rule.waitForIdle(); valueAfter(s.dashboardDeposited).let { it != "0.0000 XMR" && it == valueAfter(s.dashboardVaultBalance) }
        }
        click(s.menuClaim.uppercase()); waitText(s.claimAvailable)
        TestVault.waitFor("claimable", 60_000) {
            rule.waitForIdle(); valueAfter(s.claimAvailable).let { it?.endsWith(" XMR") == true && it != "0.0000 XMR" }
        }
    }

    @Test fun restoreByK3AndAddressOpensTheDashboard() {
        val p = TestVault.publish(app, "Ann" to TestVault.keys().address)
        rule.setContent { MainNavigation() }
        click(s.setupRestoreK3)
        type("k3", p.k3Hex); type("address", p.address); type("height", p.height.toString())
        click(s.setupRestore)
        pinThenDashboard(p)
    }
}

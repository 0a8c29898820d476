/*
 * Drives the heir's path end to end under Robolectric: entry with key and address checks, a PIN
 * unlock after a restart, a claim that stops at SigningGate, the payout steps that the gate
 * guards, and the lock and exit actions. heirRoutes rebuilds the heir navigation graph in a fresh
 * activity and reassigns nav, so each phase reads the controller of the graph it just launched.
 * HeirSessionStore carries the session from one phase to the next, both in RAM and in storage
 * under the PIN.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.mirovo.app.MainActivity
import top.mirovo.app.ui.HeirEntryDestination
import top.mirovo.app.ui.HeirPinDestination
import top.mirovo.app.ui.HeirVaultDestination
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.HeirVaultViewModel
import top.mirovo.app.ui.viewmodel.claimVerify
import top.mirovo.security.MemoryGuard
import top.mirovo.security.SigningGate
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.heir.HeirSessionStore
import top.mirovo.security.monero.FaucetClient
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.stubs.AndroidKeyStoreStandIn
import top.mirovo.testing.TestVault

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HeirScreensTest {
    /**
     * The rule is empty because each phase launches its own activity through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val s = Strings.forLang("ru")
    private val pin = "246810"
    private lateinit var nav: NavHostController

    @Before fun setUp() {
        // Installs AndroidKeyStoreStandIn before anything else in the test runs.
        AndroidKeyStoreStandIn.install()
        TestVault.registerHostActivity(app)
    }

    /** The heir routes of MainNavigation, with a placeholder for setup (another screen's route). */
    private fun heirRoutes(start: String) = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
        // nav is reassigned on composition, so the test can navigate within this graph and read
        // its current route.
        it.setContent {
            nav = rememberNavController()
            NavHost(nav, start) {
                // HeirEntryDestination(nav) returns a composable function, which is then called
                // with this scope and the back stack entry.
                composable("heir_entry") { HeirEntryDestination(nav)(this, it) }
                composable("heir_pin") { HeirPinDestination(it, nav) }
                composable("heir_vault") { HeirVaultDestination(it, nav) }
                composable("setup") { Text("setup") }
            }
        }
    }

    private fun waitText(t: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clears the field before typing, so a repeated enter replaces the previous values instead of
     * appending to them.
     */
    private fun field(label: String, v: String) = rule.onNodeWithText(label).run { performTextClearance(); performTextInput(v) }

    /**
     * Fills all six entry fields, with the same PIN twice, and presses log in; the three calls
     * below vary only the key and the own address.
     */
    private fun enter(p: TestVault.Published, k3: String, own: String) {
        field(s.dashboardAddress, p.address); field(s.heirEntryK3, k3); field(s.heirEntryHeight, "${p.height}")
        field(s.heirEntryOwnAddr, own); field(s.heirEntryPin, pin); field(s.heirEntryPinRepeat, pin)
        rule.onNodeWithText(s.logIn).performClick()
    }

    @Test fun heirEntersUnlocksAfterRestartClaimsBehindGateAndExits() {
        val heir = TestVault.keys()
        val p = TestVault.publish(app, "Anna" to heir.address, "Boris" to TestVault.keys().address)
        FaucetClient.requestFunding(p.address, 2_000_000_000_000L) // the owner's deposit after publication
        // Two heirs give each a 50.0 share, formatted to two decimals with a percent sign, for
        // example 50.00%.
        val share = "${s.heirVaultShare}: ${String.format("%.2f%%", 50.0)}"

        val entry = heirRoutes("heir_entry")
        // Thirty-two bytes of 7 form a K3 that does not match the vault address.
        enter(p, TestVault.hex(ByteArray(32) { 7 }), heir.address)
        waitText(s.heirEntryErrKeyAddress)
        // The right K3 paired with an address that is not among the heirs.
        enter(p, p.k3Hex, TestVault.keys().address)
        waitText(s.heirEntryErrNotHeir)
        enter(p, p.k3Hex, heir.address)
        waitText(share)
        // Closing the activity ends this phase; the session stays in HeirSessionStore.
        entry.close()

        // Restart: the RAM session is gone, the stored one waits for the PIN. The fixture's plan has
        // no payout interval (pi = 0, nothing claimable), so the stored session gets one.
        HeirSessionStore.wipeRam()
        // The session is read and written back under the same PIN, so only cfgPi changes.
        HeirSessionStore.save(app, pin, HeirSessionStore.load(app, pin)!!.copy(cfgPi = 600))
        val main = ActivityScenario.launch(MainActivity::class.java)
        // A wrong six-digit PIN must be refused before the right one is tried.
        rule.onNodeWithText(s.pinEnter).performTextInput("135790")
        rule.onNodeWithText(s.logIn).performClick()
        waitText(s.heirPinWrong)
        rule.onNodeWithText(s.pinEnter).run { performTextClearance(); performTextInput(pin) }
        rule.onNodeWithText(s.logIn).performClick()
        waitText(share)
        // assertIsEnabled throws while the button is disabled, so runCatching turns it into a
        // poll.
        rule.waitUntil(30_000) { runCatching { rule.onNodeWithText(s.claimNow).assertIsEnabled() }.isSuccess }
        rule.onNodeWithText(s.claimNow).performClick()
        // Calls the gate directly to learn its refusal text, which the screen must then show.
        val refusal = runCatching { SigningGate.ensure(app, "PAYOUT_BATCH") }.exceptionOrNull()!!.message!!
        waitText(refusal)
        main.close()

        // What the gate guards: the heir's payout with the verify envelope (ClaimVerify), signed and relayed.
        val session = HeirSessionStore.active()!!
        // The seed comes from the session's K3; claimVerify builds the envelope, seed, K2 and mode
        // that closeExecuteV2 takes.
        val seed = HeirSessionStore.seed32Of(session.k3Hex)!!
        val verify = runBlocking { HeirVaultViewModel(app).claimVerify(session, seed) }!!
        val (spend, view) = HeirSessionStore.deriveSpendView(seed)
        // Funds are read from five blocks below the publication height, and only the mature
        // incoming blocks are passed on.
        val status = HeirPayoutService.fundsStatusCached(spend, view, session.pubHeight - 5, session.vaultAddress, true)
        // There is one destination: 10^9 units to the heir's own address.
        val dests = JSONArray().put(JSONObject().put("address", session.ownAddress).put("amount", 1_000_000_000L)).toString()
        val exec = MoneroConfigPublisher.closeExecuteV2(spend, view, session.vaultAddress, status.incoming.filter { it.mature }.map { it.block },
            dests, verify.envelope, verify.seed32, verify.k2, verify.mode)
        // The spend and view keys are zeroed right after signing.
        MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view)
        // Passes only if a signed transaction came back and relaying returned non-null; otherwise
        // exec.error becomes the failure message.
        assertNotNull(exec.error, exec.txHex?.let { HeirPayoutService.relaySignedTx(it) })

        // A refresh that ends while a claim is still paying leaves the claim marked as running.
        val vm = HeirVaultViewModel(app)
        // isClaiming is set before the refresh, and the refresh must not clear it once stage is
        // back at "vault".
        vm._state.value = vm._state.value.copy(isClaiming = true)
        vm.refresh()
        // Each poll runs the main looper so that the refresh's posted results arrive.
        TestVault.waitFor("refreshed", 60_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.stage == "vault" }
        assertTrue(vm.state.value.isClaiming)

        // Lock replaces the vault with the PIN screen: Back leaves to what lay below the vault.
        val locked = heirRoutes("setup")
        // Starting at setup and then navigating to the vault puts setup below the vault on the
        // back stack.
        rule.runOnIdle { nav.navigate("heir_vault") }
        waitText(share)
        rule.onNodeWithText(s.heirVaultLock).performClick()
        waitText(s.heirPinTitle)
        rule.onNodeWithText(s.back).performClick()
        waitText("setup")
        assertEquals("setup", nav.currentDestination?.route)
        locked.close()
        // The stored session is activated again so the next graph can open the vault directly.
        HeirSessionStore.activate(HeirSessionStore.load(app, pin)!!)

        // Exit deletes the stored session and asks for setup.
        heirRoutes("heir_vault")
        waitText(share)
        rule.onNodeWithText(s.heirVaultExit).performClick()
        rule.waitForIdle()
        // Exit removes both the stored session and the active one, and routes to setup.
        assertFalse(HeirSessionStore.hasSession(app))
        assertEquals(null, HeirSessionStore.active())
        assertEquals("setup", nav.currentDestination?.route)
    }
}

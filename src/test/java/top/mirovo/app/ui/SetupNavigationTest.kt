package top.mirovo.app.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import android.os.Looper
import top.mirovo.security.session.SessionManager
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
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
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }
    @get:Rule(order = 1) val rule = createComposeRule()
    private val s = Strings.forLang("ru")

    @Before fun reset() {
        // AndroidViewModelFactory keeps the first Application in a static; Robolectric makes one per test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // SessionManager outlives a test in this JVM: start from a clean session, as a new process does.
        SessionManager.lock(); shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitText(t: String) = TestVault.waitFor(t, 90_000) {
        rule.waitForIdle(); rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun type(tag: String, v: String) = rule.onNodeWithTag(tag).performScrollTo().performTextInput(v)
    private fun click(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    /** From CREATE_PIN: a mismatch is refused, a match stores the PIN and the dashboard opens on the vault. */
    private fun pinThenDashboard(p: TestVault.Published) {
        waitText(s.setupCreatePin)
        type("pin", "123456"); type("pin2", "654321"); click(s.setupSavePin)
        waitText(s.setupErrPinMismatch)
        rule.onNodeWithTag("pin2").performTextClearance(); type("pin2", "123456"); click(s.setupSavePin)
        waitText(p.address)
        assertTrue(UnlockViewModel.verifyPin(app, "123456"))
    }

    @Test fun restoreFromK1WordsAndK2OpensTheDashboard() {
        val p = TestVault.publish(app, "Ann" to TestVault.keys().address)
        rule.setContent { MainNavigation() }
        click(s.setupRestoreK1)
        type("k1", p.mnemonic); type("k2", TestVault.hex(p.k2)); type("height", p.height.toString())
        click(s.setupRestore)
        pinThenDashboard(p)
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

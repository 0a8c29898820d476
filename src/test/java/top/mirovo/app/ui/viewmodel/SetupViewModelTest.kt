package top.mirovo.app.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.screens.SetupScreen
import top.mirovo.app.ui.viewmodel.SetupViewModel.SetupStep
import top.mirovo.security.KeyRetriever
import top.mirovo.security.SetupMnemonicStore
import top.mirovo.security.VaultParameters
import top.mirovo.stubs.AndroidKeyStoreStandIn
import top.mirovo.testing.TestVault

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SetupViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val s = Strings.forLang("ru")
    private lateinit var vm: SetupViewModel

    @Before fun up() { AndroidKeyStoreStandIn.install(); TestVault.network(); vm = SetupViewModel(app) }

    private fun until(what: String, cond: () -> Boolean) = TestVault.waitFor(what, 60_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun heir() = TestVault.keys().address
    private fun kit() {
        vm.params.value = VaultParameters(payoutAddress = heir(), termYears = 1, lockDays = 1, payoutPercent = 100)
        vm.heirs.value = listOf(SetupViewModel.HeirInput("Ann", heir(), 100))
        vm.toKit()
        until("kit") { vm.step.value == SetupStep.KIT_V2 }
    }

    /** The kit's keys all follow from its BIP39 words; the phase marker says KIT while in it, and K3 is wiped on leaving. */
    @Test fun kitKeysFollowTheMnemonicAndK3IsWipedOnLeaving() {
        kit()
        val k = TestVault.keys(vm.mnemonic.value)
        assertEquals(12, vm.mnemonic.value.split(" ").size)
        assertEquals(k.k3Hex, vm.k3Hex.value); assertEquals(TestVault.hex(k.k2), vm.k2Hex.value); assertEquals(k.address, vm.vaultAddress.value)
        assertEquals("KIT", app.getSharedPreferences("pv_setup_phase", Context.MODE_PRIVATE).getString("phase", null))
        vm.toDeposit()
        until("K3 wiped") { vm.k3Hex.value.isEmpty() }
    }

    /** Setup left at the kit: a new view model in SetupScreen(restoreMode) resumes there with the same keys; without the stored words, at the heirs. */
    @Test fun resumeReturnsToTheKitWithTheSameKeys() {
        kit()
        until("draft") { app.getSharedPreferences("pv_setup_draft", Context.MODE_PRIVATE).getString("step", null) == "KIT_V2" }
        fun resumed() = SetupViewModel(app).also { v ->
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SetupScreen(v, onComplete = {}, restoreMode = true) }
            until("resumed") { v.step.value != SetupStep.START }
        }
        val v = resumed()
        assertEquals(SetupStep.KIT_V2, v.step.value)
        assertEquals(listOf(vm.mnemonic.value, vm.k2Hex.value, vm.k3Hex.value, vm.vaultAddress.value), listOf(v.mnemonic.value, v.k2Hex.value, v.k3Hex.value, v.vaultAddress.value))
        assertEquals(vm.params.value to vm.heirs.value, v.params.value to v.heirs.value)
        SetupMnemonicStore.clear(app)
        assertEquals(SetupStep.HEIRS, resumed().step.value)
    }

    @Test fun restoreByK3AndAddressAndAClosedTermGoesToRestoreClosed() {
        val p = TestVault.publish(app, "Ann" to heir(), termSec = 60, createdAt = System.currentTimeMillis() / 1000 - 3600)
        vm.startRestoreByK3(p.k3Hex, p.address, p.height.toString())
        until("closed") { vm.step.value == SetupStep.RESTORE_CLOSED && vm.closedBalanceState.value != null }
        assertTrue(vm.closedBalanceState.value!!.totalPiconero > 0)
        vm.continueClosed()
        until("pin step") { vm.step.value == SetupStep.CREATE_PIN }
        assertTrue(KeyRetriever(app).hasStoredKeys())
        // A full config with no term_sec and a slot-style deadline (180 s slots) a hundred slots ago is closed too.
        val slots = TestVault.publish(app, "Ann" to heir(), termSec = 0, createdAt = System.currentTimeMillis() / 1000 / 180 - 100)
        val v = SetupViewModel(app)
        v.startRestoreByK3(slots.k3Hex, slots.address, slots.height.toString())
        until("slot term closed") { v.step.value == SetupStep.RESTORE_CLOSED }
    }

    @Test fun wrongWordsBadK2AndWrongAddressEachGiveTheirError() {
        val k = TestVault.keys()
        fun restore(words: String, k2: String): String? {
            vm.error.value = null; vm.setRecoveryInput(words, k2, "", false); vm.startRecovery()
            until("error") { vm.error.value != null }; return vm.error.value
        }
        assertEquals(s.recoveryK2Invalid, restore(k.mnemonic, "xyz"))
        assertEquals("${s.setupErrWords} (BIP39 to seed: 2)", restore(k.mnemonic.replaceAfterLast(" ", "vaultword"), TestVault.hex(k.k2)))
        vm.error.value = null
        vm.startRestoreByK3(k.k3Hex, heir(), "1")
        until("error") { vm.error.value != null }
        assertEquals(s.recoveryK3ErrKeyAddress, vm.error.value)
    }
}

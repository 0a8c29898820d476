/*
 * Drives the real MainActivity under Robolectric through PIN unlock, the new-vault route,
 * auto-lock and return, settings, and log sharing from About. Every test starts from the stored
 * keys and the PIN 123456 that owner sets. reset locks the session and closes the database after
 * each test. The helpers poll the compose tree in real time, since the PIN check and session
 * updates do not follow the looper's test clock.
 */
package top.mirovo.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.mirovo.app.MainActivity
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.i18n.UiLangPrefs
import top.mirovo.app.ui.viewmodel.UnlockViewModel
import top.mirovo.security.KeyRetriever
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.LockPrefs
import top.mirovo.security.session.SessionManager
import top.mirovo.testing.TestVault
import java.io.File
import java.time.Duration

/** Lock, PIN unlock, auto-lock and return, settings and about, in the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class LockFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ru = Strings.forLang("ru")
    /**
     * English texts are needed because one test switches the UI to English and back.
     */
    private val en = Strings.forLang("en")
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun owner() {
        TestVault.freshViewModelFactory()
        // As on a device, there is a primary external volume (About asks for all-files access to it).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        // Any stored key pair makes the app start on the lock screen; the bytes are fixed filler.
        KeyRetriever(ctx).storeEncryptedKeys(ByteArray(64) { 3 }, ByteArray(16) { 4 })
        UnlockViewModel.storePin(ctx, "123456")
    }

    /**
     * Idling the looper lets work posted by lock run before the next test, and clearing the
     * delegate undoes the executor that one test installs.
     */
    @After fun reset() {
        SessionManager.lock()
        SecureDatabase.closeInstance()
        shadowOf(Looper.getMainLooper()).idle()
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    /** Polls with real time between idles: the PIN check and the session post run off the test's clock. */
    private fun until(what: String, cond: () -> Boolean) {
        // Makes at most 300 rounds of idle, check and 100 ms sleep, about 30 seconds plus idle
        // time, before timing out.
        repeat(300) { rule.waitForIdle(); if (cond()) return; Thread.sleep(100) }
        throw AssertionError("timeout: $what")
    }

    private fun waitText(t: String) = until(t) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the keypad button whose text is each digit in turn.
     */
    private fun enterPin(p: String) = p.forEach { rule.onNodeWithText(it.toString()).performClick() }

    /** From the lock screen through "use PIN" to the dashboard. */
    private fun unlock() {
        waitText(ru.lockUsePinBtn)
        rule.onNodeWithText(ru.lockUsePinBtn).performClick()
        waitText(ru.pinEnter)
        enterPin("123456")
        // Waiting for the session flag before the settings tab ensures the dashboard reached is
        // the unlocked one.
        until("unlocked") { SessionManager.isUnlocked() }
        waitText(ru.tabSettings)
    }

    @Test fun startsOnLockAWrongPinIsRefusedAndTheRightOneUnlocks() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitText(ru.lockTitle)
            rule.onNodeWithText(ru.lockUsePinBtn).performClick()
            waitText(ru.pinEnter)
            enterPin("000000")
            // The wrong PIN must show the error and leave the session locked.
            waitText(ru.pinError)
            assertFalse(SessionManager.isUnlocked())
            enterPin("123456")
            until("unlocked") { SessionManager.isUnlocked() }
            waitText(ru.tabSettings)
        }
    }

    /** With no open vault the dashboard offers a new one (setup_fast), whose "I am an heir" opens the heir entry. */
    @Test fun newVaultFromAnEmptyDashboardOffersTheHeirEntry() {
        // The compose test rule resumes the new-vault route after its wipe on the IO thread (the app
        // resumes on the main one), so the navigation's main-thread check is told it runs there.
        val main = DefaultTaskExecutor()
        // Posts work exactly as the default executor does but reports every thread as the main
        // thread.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(r: Runnable) = main.executeOnDiskIO(r)
            override fun postToMainThread(r: Runnable) = main.postToMainThread(r)
            override fun isMainThread() = true
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            unlock()
            // The button's label shows uppercased on screen, so the lookup uppercases the string.
            rule.onNodeWithText(ru.dashNewVaultBtn.uppercase()).performScrollTo().performClick()
            waitText(ru.setupIAmHeir)
            rule.onNodeWithText(ru.setupIAmHeir).performClick()
            waitText(ru.heirEntryK3)
        }
    }

    @Test fun autoLockCountsDownLocksAndUnlockReturnsToTheScreenItLeft() {
        LockPrefs.setAutoLockMinutes(ctx, 1)
        ActivityScenario.launch(MainActivity::class.java).use {
            unlock()
            rule.onAllNodesWithText(ru.tabAbout).onFirst().performClick()
            waitText(ru.aboutWhatTitle)
            // The shortest auto-lock is one minute; the warning shows in its last ten seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(52))
            waitText(ru.sessionWarnTitle)
            // After 52 of 60 seconds about 8 remain, so the countdown must fall within 1 to 9.
            assertTrue(SessionManager.lockWarningSec.value!! in 1..9)
            // Nine more seconds make 61, past the minute, so the session locks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            until("locked") { SessionManager.state.value == SessionManager.State.LOCKED }
            waitText(ru.lockTitle)
            rule.onNodeWithText(ru.lockUsePinBtn).performClick()
            waitText(ru.pinEnter)
            enterPin("123456")
            // Unlocking returns to About, the screen that was left, not to the dashboard.
            waitText(ru.aboutWhatTitle)
        }
    }

    @Test fun settingsChangeTheAutoLockTimeAndTheLanguage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            unlock()
            rule.onAllNodesWithText(ru.tabSettings).onFirst().performClick()
            waitText(ru.settingsTitle)
            // The slider is the only node with SetProgress. Setting it to 5 must store 5 minutes,
            // i.e. 300000 ms in the session.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
            rule.waitForIdle()
            assertEquals(5, LockPrefs.autoLockMinutes(ctx))
            assertEquals(5 * 60_000L, SessionManager.currentAutoLockMs())
            rule.onNodeWithText("English").performClick()
            waitText(en.settingsTitle)
            assertEquals("en", UiLangPrefs.get(ctx))
            // After going back, settings is opened again in English to switch back to Russian.
            rule.onNodeWithContentDescription(en.back).performClick()
            waitText(en.tabSettings)
            rule.onAllNodesWithText(en.tabSettings).onFirst().performClick()
            rule.onNodeWithText("Русский").performClick()
            waitText(ru.settingsTitle)
            assertEquals("ru", UiLangPrefs.get(ctx))
        }
    }

    @Test fun aboutSharesTheLogThroughTheFileProviderAndBackReturns() {
        // The crash file is created before launch so that About lists it.
        val crash = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiroVo/mirovo_crash_gone.txt")
            .apply { parentFile!!.mkdirs(); writeText("boom") }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            unlock()
            rule.onAllNodesWithText(ru.tabAbout).onFirst().performClick()
            waitText(ru.aboutSendReport)
            rule.onNodeWithText(ru.aboutSendReport).performScrollTo().performClick()
            rule.waitForIdle()
            var chooser: Intent? = null
            // The share action starts a chooser whose EXTRA_INTENT holds the send intent carrying
            // the log URI.
            sc.onActivity { chooser = shadowOf(it).nextStartedActivity }
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The log is shared through the app's FileProvider authority and must open with some
            // content.
            assertEquals("top.mirovo.app.fileprovider", uri.authority)
            assertTrue(ctx.contentResolver.openInputStream(uri)!!.bufferedReader().readText().isNotEmpty())
            // A crash log removed after About listed it: its button sends a note instead of failing.
            crash.delete()
            rule.onNodeWithText(crash.name, substring = true).performScrollTo().performClick()
            rule.waitForIdle()
            sc.onActivity { chooser = shadowOf(it).nextStartedActivity }
            // Sharing the deleted file sends the text (read failed) instead of failing.
            assertEquals("(read failed)", chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
            rule.onNodeWithContentDescription(ru.back).performClick()
            waitText(ru.tabSettings)
        }
    }
}

/*
 * Launches MainActivity under Robolectric twice, once with no stored keys and once with keys
 * already stored, and checks which Russian screen appears. show then draws the window into a PNG
 * and prints every text in the semantics tree.
 */
package top.mirovo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.KeyRetriever
import java.io.File

/**
 * Start: PVApplication and MainActivity under Robolectric. Also the README's start command, which
 * runs one of these tests and keeps its PNG (target/start.png) and printed texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * An empty compose rule is used because ActivityScenario, not the rule, starts the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ru = Strings.forLang("ru")

    @Test fun firstRunShowsTheIntegrityGate() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            rule.onNodeWithText(ru.integrityPermTitle).assertExists()
            show(sc)
        }
    }

    @Test fun storedKeysStartOnLockBehindTheGate() {
        // Storing any key pair, here 32 bytes of 1 and 16 of 2, makes the app open on the lock
        // screen instead of the integrity permission screen.
        KeyRetriever(ApplicationProvider.getApplicationContext()).storeEncryptedKeys(ByteArray(32) { 1 }, ByteArray(16) { 2 })
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            rule.onNodeWithText(ru.lockTitle).assertExists()
            rule.onNodeWithText(ru.integrityPermTitle).assertDoesNotExist()
            show(sc)
        }
    }

    /** Saves the screen as target/start.png and prints the texts it shows. */
    private fun show(sc: ActivityScenario<MainActivity>) {
        sc.onActivity { a ->
            val v = a.window.decorView
            // The bitmap matches the decor view's laid-out size.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // Both tests write the same relative path, so the file keeps whichever test ran last.
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach { walk(it) }
        }
        // The unmerged tree keeps each text on its own node instead of merging it into a parent.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // Fails if the screen shows no text at all.
        assertTrue(texts.isNotEmpty())
        println("SCREEN TEXTS:\n" + texts.joinToString("\n"))
    }
}

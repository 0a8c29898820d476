package top.mirovo.app.ui

import android.app.Activity
import android.content.Context
import android.os.Process
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.ExitVaultScreen

/** Content of the exit-vault destination in the main navigation graph. */
internal class ExitVaultDestination(private val navController: NavHostController, private val context: Context) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(577603606, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:428)")
        }
        // The back lambda is rebuilt only on first composition or when a different
        // NavHostController instance arrives. Otherwise the stored lambda is reused, so
        // ExitVaultScreen gets the same instance each time.
        composer.startReplaceGroup(-2062118367)
        val navChanged = composer.changedInstance(navController)
        val controller = navController
        var backValue = composer.rememberedValue()
        if (navChanged || backValue === Composer.Empty) {
            val backAction: () -> Unit = { controller.popBackStack() }
            backValue = backAction
            composer.updateRememberedValue(backValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = backValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-2062115489)
        val contextChanged = composer.changedInstance(context)
        val hostContext = context
        var exitValue = composer.rememberedValue()
        // This is keyed on the context instance because the exit lambda captures it. A new context
        // therefore yields a new lambda.
        if (contextChanged || exitValue === Composer.Empty) {
            // Close every activity of the task and terminate the process.
            val exitAction: () -> Unit = {
                val activity = hostContext as? Activity
                if (activity != null) {
                    // This step is skipped when the context is not an Activity. The process is
                    // still killed by the lines below.
                    activity.finishAffinity()
                }
                Process.killProcess(Process.myPid())
                System.exit(0)
            }
            exitValue = exitAction
            composer.updateRememberedValue(exitValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onExitConfirmed = exitValue as () -> Unit
        composer.endReplaceGroup()
        // Both callbacks are the remembered instances, so they stay the same across recompositions
        // as long as the controller and context do.
        ExitVaultScreen(onBack, onExitConfirmed, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

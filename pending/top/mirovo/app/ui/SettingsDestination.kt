package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.SettingsScreen

/** Content of the "settings" destination in the main navigation graph. */
internal class SettingsDestination(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(-519065574, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:474)")
        }
        // This is called with "settings", this destination's route name, ahead of the remembered
        // callback.
        b204LockedGuard(navController, "settings", composer, 48)
        composer.startReplaceGroup(-2062038975)
        // changedInstance compares by identity, so a different controller object always rebuilds
        // the lambda.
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
        // onBack pops one entry. When nothing is left to pop, popBackStack returns false and that
        // result is ignored.
        SettingsScreen(onBack, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

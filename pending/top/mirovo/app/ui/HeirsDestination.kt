package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.HeirsScreen

/** Content of the "heirs" destination in the main navigation graph. */
internal class HeirsDestination(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(-2118214632, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:462)")
        }
        // This runs ahead of the back-callback group on every composition and is given this
        // destination's route name.
        b204LockedGuard(navController, "heirs", composer, 48)
        // The slot holds Composer.Empty only on first composition. After that the popBackStack
        // lambda is reused until the controller instance changes.
        composer.startReplaceGroup(-2062056127)
        val navChanged = composer.changedInstance(navController)
        val controller = navController
        var backValue = composer.rememberedValue()
        if (navChanged || backValue === Composer.Empty) {
            val backAction: () -> Unit = { controller.popBackStack() }
            backValue = backAction
            composer.updateRememberedValue(backValue)
        }
        // The cast holds because this group's slot only ever stores the lambda written just above.
        @Suppress("UNCHECKED_CAST")
        val onBack = backValue as () -> Unit
        composer.endReplaceGroup()
        HeirsScreen(onBack, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.RescueScreen

/** Content of the "rescue" destination in the main navigation graph. */
internal class RescueDestination(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(1377178135, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:444)")
        }
        // This runs before any remembered callback on every composition and is given this
        // destination's own route name.
        b204LockedGuard(navController, "rescue", composer, 48)
        // Each start/endReplaceGroup pair must stay balanced and in this order. rememberedValue
        // reads the slot at the current position, so reordering groups would hand back the wrong
        // lambda.
        composer.startReplaceGroup(-2062087231)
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
        composer.startReplaceGroup(-2062073811)
        val dashboardNavChanged = composer.changedInstance(navController)
        val dashboardController = navController
        var dashboardValue = composer.rememberedValue()
        if (dashboardNavChanged || dashboardValue === Composer.Empty) {
            // Return to the dashboard; if it is not on the back stack, start a fresh stack with it.
            val dashboardAction: () -> Unit = {
                if (!dashboardController.popBackStack("dashboard", false, false)) {
                    dashboardController.navigate("dashboard") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
            dashboardValue = dashboardAction
            composer.updateRememberedValue(dashboardValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onDashboard = dashboardValue as () -> Unit
        composer.endReplaceGroup()
        // Both callbacks are the remembered instances and stay unchanged while navController stays
        // the same.
        RescueScreen(onBack, onDashboard, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

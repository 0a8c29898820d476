package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.AboutScreen

/** Content of the "about" destination in the main navigation graph. */
internal class AboutDestination(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // Start and end tracing are both gated on isTraceInProgress, so every traceEventStart is
        // matched by one traceEventEnd.
        if (isTraceInProgress()) {
            traceEventStart(-1318640103, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:469)")
        }
        // This is called with "about", this destination's route name, before the callback group.
        b204LockedGuard(navController, "about", composer, 48)
        // Reusing the remembered lambda gives AboutScreen the same onBack instance across
        // recompositions. It is replaced only when a different controller instance arrives.
        composer.startReplaceGroup(-2062047423)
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
        AboutScreen(onBack, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

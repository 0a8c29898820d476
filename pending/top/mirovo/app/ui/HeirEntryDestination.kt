package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import top.mirovo.app.ui.screens.HeirEntryScreen

/** Content of the "heir_entry" destination in the main navigation graph. */
internal class HeirEntryDestination(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Composes heir_entry with three callbacks, each remembered in its own replace group keyed on
     * the navController instance.
     */
    override operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(-201498590, changed, -1, "top.mirovo.app.ui.MainNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainNavigation.kt:233)")
        }
        composer.startReplaceGroup(-2062534879)
        val navChanged = composer.changedInstance(navController)
        val controller = navController
        var backValue = composer.rememberedValue()
        if (navChanged || backValue === Composer.Empty) {
            // Back pops to whatever lies below heir_entry, for example setup when heir_entry was
            // reached from there.
            val backAction: () -> Unit = { controller.popBackStack() }
            backValue = backAction
            composer.updateRememberedValue(backValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onBack = backValue as () -> Unit
        composer.endReplaceGroup()
        // These groups must keep this order. The slot read by rememberedValue depends on position,
        // so swapping groups would return another group's lambda.
        composer.startReplaceGroup(-2062532776)
        val accessNavChanged = composer.changedInstance(navController)
        val accessController = navController
        var accessValue = composer.rememberedValue()
        if (accessNavChanged || accessValue === Composer.Empty) {
            val accessAction: () -> Unit = {
                accessController.navigate("heir_vault") {
                    // heir_entry is removed when the vault opens, so back from heir_vault skips
                    // the entry screen.
                    popUpTo("heir_entry") { inclusive = true }
                }
            }
            accessValue = accessAction
            composer.updateRememberedValue(accessValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onHeirAccess = accessValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(-2062528953)
        val setupNavChanged = composer.changedInstance(navController)
        val setupController = navController
        var setupValue = composer.rememberedValue()
        if (setupNavChanged || setupValue === Composer.Empty) {
            // heir_pin is pushed on top, leaving heir_entry beneath it for back navigation.
            val setupAction: () -> Unit = { setupController.navigate("heir_pin") }
            setupValue = setupAction
            composer.updateRememberedValue(setupValue)
        }
        @Suppress("UNCHECKED_CAST")
        val onHeirSetup = setupValue as () -> Unit
        composer.endReplaceGroup()
        HeirEntryScreen(onBack, onHeirAccess, onHeirSetup, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

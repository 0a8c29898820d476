/*
 * Shows the heirs screen after calling b204LockedGuard with the navController and the route name
 * "heirs", passing the screen a back callback that pops one entry off the back stack.
 */
package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.HeirsScreen

/** Content of the "heirs" destination in the main navigation graph. */
internal class HeirsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        b204LockedGuard(navController, "heirs")
        // Because it is remembered with navController as the key, the callback keeps its identity
        // across recompositions and is rebuilt only when a different controller arrives.
        val onBack = remember(navController) {
            val backAction: () -> Unit = { navController.popBackStack() }
            backAction
        }
        HeirsScreen(onBack)
    }
}

/*
 * Shows the about screen for its navigation destination, first calling b204LockedGuard with the
 * navController and the route name "about", then handing the screen a back callback that pops the
 * back stack.
 */
package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.AboutScreen

/** Content of the "about" destination in the main navigation graph. */
internal class AboutDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        b204LockedGuard(navController, "about")
        // Keying remember on navController keeps the same lambda across recompositions, so
        // AboutScreen gets a stable callback; a new one is built only if the controller instance
        // changes.
        val onBack = remember(navController) {
            val backAction: () -> Unit = { navController.popBackStack() }
            backAction
        }
        AboutScreen(onBack)
    }
}

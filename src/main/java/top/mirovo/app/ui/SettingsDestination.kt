/*
 * Shows the settings screen for its destination; b204LockedGuard is called first with the
 * navController and the route name "settings", and the screen's only callback pops the back stack.
 */
package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.SettingsScreen

/** Content of the "settings" destination in the main navigation graph. */
internal class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        b204LockedGuard(navController, "settings")
        val onBack = remember(navController) {
            val backAction: () -> Unit = { navController.popBackStack() }
            backAction
        }
        // The result of popBackStack is discarded, so when nothing can be popped, pressing back
        // here simply leaves navigation unchanged.
        SettingsScreen(onBack)
    }
}

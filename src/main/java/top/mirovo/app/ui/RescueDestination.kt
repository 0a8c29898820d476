package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.RescueScreen

/** Content of the "rescue" destination in the main navigation graph. */
internal class RescueDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // This runs before any remembered callback on every composition and is given this
        // destination's own route name.
        b204LockedGuard(navController, "rescue")
        val onBack = remember(navController) {
            val backAction: () -> Unit = { navController.popBackStack() }
            backAction
        }
        val onDashboard = remember(navController) {
            // Return to the dashboard; if it is not on the back stack, start a fresh stack with it.
            {
                if (!navController.popBackStack("dashboard", false, false)) {
                    navController.navigate("dashboard") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }
        // Both callbacks are the remembered instances and stay unchanged while navController stays
        // the same.
        RescueScreen(onBack, onDashboard)
    }
}

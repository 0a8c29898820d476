package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.HeirEntryScreen

/** Content of the "heir_entry" destination in the main navigation graph. */
internal class HeirEntryDestination(private val navController: NavHostController) {
    /**
     * Composes heir_entry with three callbacks, each remembered and keyed on the navController
     * instance.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val controller = navController
        val onBack = remember(controller) {
            // Back pops to whatever lies below heir_entry, for example setup when heir_entry was
            // reached from there.
            val backAction: () -> Unit = { controller.popBackStack() }
            backAction
        }
        val accessController = navController
        val onHeirAccess = remember(accessController) {
            val accessAction: () -> Unit = {
                accessController.navigate("heir_vault") {
                    // heir_entry is removed when the vault opens, so back from heir_vault skips
                    // the entry screen.
                    popUpTo("heir_entry") { inclusive = true }
                }
            }
            accessAction
        }
        val setupController = navController
        val onHeirSetup = remember(setupController) {
            // heir_pin is pushed on top, leaving heir_entry beneath it for back navigation.
            val setupAction: () -> Unit = { setupController.navigate("heir_pin") }
            setupAction
        }
        HeirEntryScreen(onBack, onHeirAccess, onHeirSetup)
    }
}

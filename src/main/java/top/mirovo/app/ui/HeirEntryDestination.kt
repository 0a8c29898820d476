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
        val onBack = remember(navController) {
            // Back pops to whatever lies below heir_entry, for example setup when heir_entry was
            // reached from there.
            val backAction: () -> Unit = { navController.popBackStack() }
            backAction
        }
        val onHeirAccess = remember(navController) {
            {
                navController.navigate("heir_vault") {
                    // heir_entry is removed when the vault opens, so back from heir_vault skips
                    // the entry screen.
                    popUpTo("heir_entry") { inclusive = true }
                }
            }
        }
        val onHeirSetup = remember(navController) {
            // heir_pin is pushed on top, leaving heir_entry beneath it for back navigation.
            { navController.navigate("heir_pin") }
        }
        HeirEntryScreen(onBack, onHeirAccess, onHeirSetup)
    }
}

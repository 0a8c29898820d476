package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.SetupScreen
import top.mirovo.app.ui.viewmodel.SetupViewModel

/** Content of the "setup" destination in the main navigation graph. */
internal class SetupDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Obtain the SetupViewModel from the current ViewModelStoreOwner (inside a NavHost
        // destination the back stack entry provides one). If this owner already holds a
        // SetupViewModel, that instance is returned, so it survives recomposition.
        val setupViewModel: SetupViewModel = viewModel<SetupViewModel>()
        val onSetupComplete = remember(navController) {
            {
                navController.navigate("dashboard") {
                    // Setup is removed from the stack on completion, so back from the dashboard
                    // does not return to setup.
                    popUpTo("setup") { inclusive = true }
                }
            }
        }
        val onHeirEntry = remember(navController) {
            // This is pushed without popUpTo, so setup stays underneath and back from heir_entry
            // returns to it.
            { navController.navigate("heir_entry") }
        }
        SetupScreen(setupViewModel, onSetupComplete, false, onHeirEntry)
    }
}

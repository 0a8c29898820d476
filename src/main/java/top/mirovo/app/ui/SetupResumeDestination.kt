/*
 * Shows SetupScreen in restore mode for the setup-resume route. On completion it opens the
 * dashboard and takes setup_resume off the back stack.
 */
package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.SetupScreen
import top.mirovo.app.ui.viewmodel.SetupViewModel

/** Content of the setup-resume route. */
class SetupResumeDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // In a NavHost the nearest ViewModel owner is this back stack entry, so setup state lasts
        // as long as the entry.
        val model: SetupViewModel = viewModel<SetupViewModel>()
        val onSetupDone = remember(navController) {
            {
                navController.navigate("dashboard") {
                    // Popping inclusively means back from the dashboard cannot reopen setup. This
                    // mirrors the dashboard's own popUpTo.
                    popUpTo("setup_resume") { inclusive = true }
                }
            }
        }
        SetupScreen(viewModel = model, onComplete = onSetupDone, restoreMode = true)
    }
}

/*
 * Shows the exit-vault screen with two callbacks: one pops the back stack, and the other closes
 * the app's activities and ends its process once the user confirms the exit.
 */
package top.mirovo.app.ui

import android.app.Activity
import android.content.Context
import android.os.Process
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.ExitVaultScreen

/** Content of the exit-vault destination in the main navigation graph. */
internal class ExitVaultDestination(private val navController: NavHostController, private val context: Context) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack = remember(navController) {
            val backAction: () -> Unit = { navController.popBackStack() }
            backAction
        }
        val onExitConfirmed = remember(context) {
            // Close every activity of the task and terminate the process.
            {
                // The safe cast gives null when the context is not an Activity, for example an
                // application context; in that case no activities are finished and only the
                // process is ended.
                val activity = context as? Activity
                if (activity != null) {
                    activity.finishAffinity()
                }
                // Ends this app's own process by its pid; System.exit(0) follows as a second way
                // to stop the JVM if execution ever continues past this call.
                Process.killProcess(Process.myPid())
                System.exit(0)
            }
        }
        ExitVaultScreen(onBack, onExitConfirmed)
    }
}

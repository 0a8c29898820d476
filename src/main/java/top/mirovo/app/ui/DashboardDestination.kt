/*
 * Builds the dashboard route. On entry it calls routeToLockIfLocked once, then passes
 * DashboardScreen a set of remembered click callbacks. Most callbacks navigate to a named route.
 * Sign-out launches a coroutine in the shared navigation scope, and quit ends the whole process.
 */
package top.mirovo.app.ui

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.mirovo.app.ui.screens.DashboardScreen
import top.mirovo.security.PvLog

/** Content of the dashboard route. */
class DashboardDestination(
    private val navController: NavHostController,
    private val context: Context,
    private val navScope: CoroutineScope
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The Unit key makes this run once when the route enters composition. Recomposition does
        // not restart it.
        LaunchedEffect(Unit) { routeToLockIfLocked(navController) }
        // Keying remember on navController keeps each lambda the same instance across
        // recompositions, so DashboardScreen gets stable parameters. A lambda is rebuilt only if
        // its key changes.
        val onAbout = remember(navController) { { navController.navigate("about") } }
        val onSettings = remember(navController) { { navController.navigate("settings") } }
        val onDeposit = remember(navController) { { navController.navigate("deposit") } }
        val onClaim = remember(navController) { { navController.navigate("claim") } }
        val onRescue = remember(navController) { { navController.navigate("rescue") } }
        val onHeirs = remember(navController) { { navController.navigate("heirs") } }
        val onExitVault = remember(navController) { { navController.navigate("exit_vault") } }
        // This lambda is rebuilt if the context, the scope or the controller changes, so it never
        // calls through an outdated one.
        val onSignOut = remember(context, navScope, navController) {
            { launchSignOut(context, navScope, navController) }
        }
        val onQuit = remember(context) { { exitApp(context) } }
        val onSetupResume = remember(navController) {
            {
                navController.navigate("setup_resume") {
                    // Removing dashboard from the back stack, itself included, means back from
                    // setup_resume cannot return to it.
                    popUpTo("dashboard") { inclusive = true }
                }
            }
        }
        DashboardScreen(
            onAboutClick = onAbout,
            onSettingsClick = onSettings,
            onDepositClick = onDeposit,
            onClaimClick = onClaim,
            onRescueClick = onRescue,
            onHeirsClick = onHeirs,
            onExitVaultClick = onExitVault,
            onCreateNewVaultClick = onSignOut,
            onExitAppClick = onQuit,
            onResumeSetupClick = onSetupResume
        )
    }

    // Runs the logout flow in the navigation scope with the application context.
    private fun launchSignOut(
        ctx: Context,
        scope: CoroutineScope,
        nav: NavHostController
    ) {
        // The application context is read before the launch, so the coroutine does not keep the
        // composable's context.
        val appCtx = ctx.applicationContext
        // The coroutine runs in navScope, whose lifetime is set by the caller rather than by this
        // composable.
        scope.launch {
            routeToSetupFast(nav, appCtx)
        }
    }
    private fun exitApp(context: Context) {
        PvLog.log("DASHBOARD", "b190-pre1: выход из программы из пустого пост-закрытого меню")
        (context as? Activity)?.finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
        kotlin.system.exitProcess(0)
    }
}

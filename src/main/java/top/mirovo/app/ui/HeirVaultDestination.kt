package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.HeirVaultScreen

@Composable
fun AnimatedContentScope.HeirVaultDestination(
    entry: NavBackStackEntry,
    navController: NavHostController
) {
    // A full reset clears the whole stack before setup. Lock replaces the vault with heir_pin, so
    // Back from the PIN screen cannot return to the vault.
    HeirVaultScreen(
        onVaultFullReset = {
            navController.navigate("setup") { popUpTo(0) { inclusive = true } }
        },
        onLock = {
            navController.navigate("heir_pin") { popUpTo("heir_vault") { inclusive = true } }
        }
    )
}

package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.HeirVaultScreen

@Composable
fun AnimatedContentScope.HeirVaultDestination(
    it: NavBackStackEntry,
    navController: NavHostController
) {
    // A full reset clears the whole stack before setup. Lock pushes heir_pin on top, leaving the
    // vault beneath it.
    HeirVaultScreen(
        onVaultFullReset = {
            navController.navigate("setup") { popUpTo(0) { inclusive = true } }
        },
        onLock = {
            navController.navigate("heir_pin")
        }
    )
}

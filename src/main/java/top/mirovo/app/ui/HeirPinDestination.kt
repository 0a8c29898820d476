/*
 * Hosts the heir PIN screen. Its three callbacks go back, open heir_vault, or restart at
 * heir_entry.
 */
package top.mirovo.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.HeirPinScreen

@Composable
fun AnimatedContentScope.HeirPinDestination(
    entry: NavBackStackEntry,
    navController: NavHostController
) {
    HeirPinScreen(
        { navController.popBackStack() },
        {
            // This removes heir_pin from the stack, so Back from the vault skips the PIN screen.
            navController.navigate("heir_vault") { popUpTo("heir_pin") { inclusive = true } }
        },
        {
            navController.navigate("heir_entry") { popUpTo(0) { inclusive = true } }
        }
    )
}

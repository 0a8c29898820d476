package top.mirovo.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import top.mirovo.app.ui.screens.PinPadScreen
import top.mirovo.security.KeyRetriever
import top.mirovo.security.session.SessionManager

/**
 * Контент экрана разблокировки по PIN.
 *
 * При первом показе проверяет наличие сохранённых ключей; без них уводит на настройку.
 */
@Composable
internal fun LockedRouteContent(
    keyRetriever: KeyRetriever,
    context: Context,
    navController: NavHostController,
    lockedFromRoute: MutableState<String?>,
) {
    // The Unit key runs the check once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { checkKeysAndRouteToSetup(keyRetriever, navController, context) }
    val locked = SessionManager.state.value == SessionManager.State.LOCKED
    // While locked, the empty handler consumes Back so it cannot leave the PIN screen. Otherwise
    // Back passes to the default handling.
    BackHandler(enabled = locked) { /* блок back пока заблокировано */ }
    PinPadScreen(
        onPinEntered = { returnAfterUnlock(navController, lockedFromRoute, context) },
        onBack = { navController.popBackStack() },
    )
}

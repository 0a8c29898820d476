/*
 * Builds the app's navigation graph and moves the user when the session locks. On first
 * composition it records once whether stored keys or an heir session exist, picks the start route
 * from that, and runs purgePinLeftovers in the background when no heir session exists. Two
 * forever-observers copy SessionManager's state and lock-warning countdown into Compose state. A
 * LOCKED state sends the user to the lock, heir PIN or setup route and stores the route they left
 * in lockedFromRoute, which returnAfterUnlock later consumes to bring them back.
 */
package top.mirovo.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Observer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.screens.ClaimScreen
import top.mirovo.app.ui.screens.DepositScreen
import top.mirovo.app.ui.screens.SetupScreen
import top.mirovo.security.KeyRetriever
import top.mirovo.security.PvLog
import top.mirovo.security.heir.HeirSessionStore
import top.mirovo.security.session.SessionManager

/**
 * NavHost со всеми маршрутами мобильного приложения.
 */
@Composable
fun MainNavigation() {
    val navController = rememberNavController()
    val navScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Кэшируем на composition через remember.
    val keyRetriever = remember { KeyRetriever(context) }
    // Read once for the lifetime of this composition, so startDestination does not follow later
    // key changes; the lock handler below re-checks keys live instead.
    val hasExistingKeys = remember { keyRetriever.hasStoredKeys() }
    val hasHeirSession = remember { HeirSessionStore.hasSession(context) }

    // Keys take priority over an heir session: with both present the start route is "lock".
    val startDestination = if (hasExistingKeys) {
        "lock"
    } else if (hasHeirSession) {
        "heir_pin"
    } else {
        "setup"
    }

    // Маршрут, с которого сессию увёл лок; после разблокировки возвращаемся туда.
    val lockedFromRoute = remember { mutableStateOf<String?>(null) }

    // The effect checks the heir session again rather than reusing hasHeirSession, so the purge is
    // skipped if a session exists by the time it runs.
    if (!hasExistingKeys) {
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) {
                if (HeirSessionStore.hasSession(context)) {
                    PvLog.log("NAV", "b208: найдена живая сессия наследника — пропущен wipe для восстановления справки")
                } else {
                    PvLog.log("NAV", "b152: no stored keys — clearing stale vault data before setup")
                    purgePinLeftovers(context)
                }
            }
        }
    }

    val sessionState = remember { mutableStateOf<SessionManager.State?>(null) }
    // observeForever is not tied to a lifecycle, so removing the observer in onDispose is the only
    // thing that stops updates once MainNavigation leaves composition.
    DisposableEffect(Unit) {
        val obs = Observer<SessionManager.State> { sessionState.value = it }
        SessionManager.state.observeForever(obs)
        onDispose { SessionManager.state.removeObserver(obs) }
    }

    // Keyed on the state value, so the effect restarts on each change; null (nothing emitted yet)
    // and any non-LOCKED state return at once.
    LaunchedEffect(sessionState.value) {
        val current = sessionState.value ?: return@LaunchedEffect
        if (current != SessionManager.State.LOCKED) return@LaunchedEffect
        val route = navController.currentBackStackEntry?.destination?.route
        // Lock and PIN routes are never recorded, so locking again while on them keeps the earlier
        // origin: locked on "settings" stores "settings", and a later lock on "lock" leaves it
        // unchanged.
        if (route != null && route != "lock" && route != "pin") {
            lockedFromRoute.value = route
        }
        // Экраны лока и наследника сами обслуживают заблокированную сессию.
        if (route != null && (route == "lock" || route == "pin" || route == "exit_vault" ||
                    route == "heir_entry" || route == "heir_vault" || route == "heir_pin")
        ) {
            return@LaunchedEffect
        }
        // With keys, "lock" is pushed on top of the existing stack, which keeps the origin
        // reachable for popBackStack in returnAfterUnlock.
        if (keyRetriever.hasStoredKeys()) {
            PvLog.log("SESSION", "auto-lock: session locked on route '$route' — routing to lock screen")
            navController.navigate("lock")
            return@LaunchedEffect
        }
        PvLog.log("SESSION", "b211: locked with no stored keys (vault closed) — routing to setup instead of lock")
        withContext(Dispatchers.IO) {
            PvLog.log("SESSION", "b211: vault closed, checking heir session")
        }
        // Without keys, popUpTo(0) inclusive clears the whole stack, so Back cannot return to the
        // screen that was locked.
        if (HeirSessionStore.hasSession(context)) {
            PvLog.log("SESSION", "п.2: сессия наследника после смерти процесса — вход по PIN")
            navController.navigate("heir_pin") {
                popUpTo(0) { inclusive = true }
            }
        } else {
            navController.navigate("setup") {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Zero means no warning; a positive value is the seconds left and shows the dialog.
    val lockWarnSec = remember { mutableStateOf(0) }
    DisposableEffect(Unit) {
        val obs = androidx.lifecycle.Observer<Int> { lockWarnSec.value = it }
        top.mirovo.security.session.SessionManager.lockWarningSec.observeForever(obs)
        onDispose { top.mirovo.security.session.SessionManager.lockWarningSec.removeObserver(obs) }
    }

    if (lockWarnSec.value > 0) {
        val s = currentStrings()
        // Dismissing and confirming both call recordActivity; the dialog disappears only after
        // lockWarningSec emits zero or less.
        AlertDialog(
            onDismissRequest = { top.mirovo.security.session.SessionManager.recordActivity() },
            confirmButton = {
                TextButton(onClick = { top.mirovo.security.session.SessionManager.recordActivity() }) {
                    Text(s.sessionWarnConfirm)
                }
            },
            title = { Text(s.sessionWarnTitle) },
            text = {
                Column {
                    Text(s.sessionWarnBody)
                    Spacer(Modifier.height(12.dp))
                    // sessionWarnSecs is a format pattern filled with the integer seconds left,
                    // e.g. 15.
                    Text(
                        String.format(s.sessionWarnSecs, lockWarnSec.value),
                        fontSize = 45.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        NavHost(navController = navController, startDestination = startDestination) {
            // After setup completes, "setup_fast" is removed from the stack so Back from the
            // dashboard does not reopen it.
            composable("setup_fast") {
                SetupScreen(viewModel(), onComplete = {
                    navController.navigate("dashboard") { popUpTo("setup_fast") { inclusive = true } }
                }, onHeirEntry = { navController.navigate("heir_entry") })
            }
            // These destination helpers return a composable lambda, which is invoked with the
            // composable block's receiver and back-stack entry.
            composable("setup") { SetupDestination(navController)(this, it) }
            composable("heir_entry") { HeirEntryDestination(navController)(this, it) }
            composable("heir_pin") { HeirPinDestination(it, navController) }
            composable("heir_vault") { HeirVaultDestination(it, navController) }
            composable("lock") {
                // LockDestination receives lockedFromRoute so it can send the user back to the
                // route they left once they unlock.
                LockDestination(it, keyRetriever, navController, context, lockedFromRoute)
            }
            composable("pin") {
                LockedRouteContent(keyRetriever, context, navController, lockedFromRoute)
            }
            composable("setup_resume") { SetupResumeDestination(navController)(this, it) }
            composable("about") { AboutDestination(navController)(this, it) }
            composable("settings") { SettingsDestination(navController)(this, it) }
            composable("dashboard") {
                // The guard is placed before the dashboard content, so entering the dashboard
                // while locked pushes "lock" on top of it.
                b204LockedGuard(navController, "dashboard")
                DashboardDestination(navController, context, navScope)(this, it)
            }
            composable("claim") {
                // onLocked pushes "lock" without clearing the stack, so "claim" stays below it as
                // a return target.
                ClaimScreen(
                    onBack = { navController.popBackStack() },
                    onRescue = { navController.navigate("rescue") },
                    onLocked = { navController.navigate("lock") }
                )
            }
            composable("deposit") { DepositScreen(onBack = { navController.popBackStack() }) }
            composable("rescue") { RescueDestination(navController)(this, it) }
            composable("heirs") { HeirsDestination(navController)(this, it) }
            composable("exit_vault") { ExitVaultDestination(navController, context)(this, it) }
        }
    }
}

/**
 * Если на маршрут попали при заблокированной сессии — уводит на экран лока.
 */
@Composable
internal fun b204LockedGuard(navController: NavController, route: String) {
    // Checks the state only once, when the screen is entered; a null state (nothing emitted yet)
    // does not redirect, and later locks are handled by MainNavigation's effect.
    LaunchedEffect(Unit) {
        if (SessionManager.state.value == SessionManager.State.LOCKED) {
            PvLog.log("SESSION", "b204: route '$route' entered while LOCKED — routing to lock screen")
            navController.navigate("lock")
        }
    }
}

/**
 * Picks where to go after unlock, in this order: the recorded origin if it is still in the back
 * stack, then setup_resume if a setup phase marker exists, otherwise the dashboard.
 * lockedFromRoute is cleared first, so a repeated call never reuses the same origin.
 */
internal fun returnAfterUnlock(
    navController: androidx.navigation.NavController,
    lockedFromRoute: androidx.compose.runtime.MutableState<String?>,
    context: Context
) {
    val origin = lockedFromRoute.value
    lockedFromRoute.value = null
    // (a) Штатный возврат: источник жив в back-stack → popBackStack.
    if (origin != null && navController.popBackStack(origin, inclusive = false)) {
        PvLog.log("SESSION", "b303: unlock — возврат на маршрут '$origin' (лок не переносит юзера)")
        return
    }
    // (b) Источник погиб вместе со стеком, но маркер фазы setup'а жив — setup_resume.
    val phase = try {
        context.getSharedPreferences("pv_setup_phase", android.content.Context.MODE_PRIVATE)
            .getString("phase", null)
    } catch (_: Exception) {
        null
    }
    if (phase != null) {
        PvLog.log("SESSION", "b303: unlock — стек утрачен, маркер фазы '$phase' жив — setup_resume")
        // Clearing the stack inclusively leaves no lock entry under setup_resume, so Back cannot
        // return to the lock screen.
        navController.navigate("setup_resume") {
            popUpTo(0) { inclusive = true }
        }
        return
    }
    // (c) Ни источника, ни маркера — dashboard; popUpTo(0) чистит стек.
    PvLog.log("SESSION", "b303: unlock — сохранённого маршрута/фазы нет — dashboard")
    navController.navigate("dashboard") {
        popUpTo(0) { inclusive = true }
    }
}

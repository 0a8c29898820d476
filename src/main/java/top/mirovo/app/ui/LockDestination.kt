/*
 * Shows the lock screen and, on entry, checks whether keys are stored. If none are, it purges
 * leftover vault files on the IO dispatcher and redirects to setup. A successful unlock is handed
 * to returnAfterUnlock together with the route saved in lockedFromRoute. The change-PIN button
 * pushes the pin route on top of the lock screen.
 */
package top.mirovo.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.screens.LockScreen
import top.mirovo.security.KeyRetriever
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.SessionManager

@Composable
fun AnimatedContentScope.LockDestination(
    entry: NavBackStackEntry,
    keyRetriever: KeyRetriever,
    navController: NavHostController,
    context: Context,
    lockedFromRoute: MutableState<String?>
) {
    /** Страховка setup-редиректа. */
    LaunchedEffect(Unit) {
        // The check runs once per entry into this destination, because LaunchedEffect(Unit) is
        // keyed on a constant.
        if (!keyRetriever.hasStoredKeys()) {
            PvLog.log("SESSION", "b211: lock entered with no stored keys — routing to setup")
            /** Ключей нет: перед setup очищаем хвостовой vault.db и его meta. */
            withContext(Dispatchers.IO) {
                // If purgeTailFiles throws, the metadata is left uncleared. Either way the error
                // is only logged, and the redirect below still runs.
                try {
                    SecureDatabase.purgeTailFiles(context.applicationContext)
                    VaultMetaPrefs.clearAll(context.applicationContext)
                    PvLog.log("SESSION", "b213: хвостовой vault.db + pv_vault_meta очищены перед setup (lock-страховка)")
                } catch (e: Exception) {
                    PvLog.log("SESSION", "b213: ошибка очистки хвостового vault.db перед setup: ${e.message ?: "unknown"}")
                }
            }
            // This resumes outside the IO block and clears the whole stack, so Back cannot return
            // to lock.
            navController.navigate("setup") { popUpTo(0) { inclusive = true } }
        }
    }
    /** Пока хранилище LOCKED, системное «назад» просто глушим. */
    BackHandler(enabled = SessionManager.state.value == SessionManager.State.LOCKED) {}
    LockScreen(
        onUnlocked = {
            returnAfterUnlock(navController, lockedFromRoute, context)
        },
        onChangePin = { navController.navigate("pin") }
    )
}

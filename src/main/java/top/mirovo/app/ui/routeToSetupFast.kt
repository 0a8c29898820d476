package top.mirovo.app.ui

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Очищает хранилище на IO-потоке и переходит на `setup_fast`,
 * полностью сбрасывая back stack.
 */
internal suspend fun routeToSetupFast(
    navController: NavHostController,
    appCtx: Context,
) {
    // Wipe errors are logged inside, so navigation to setup_fast still happens after a failed
    // wipe.
    withContext(Dispatchers.IO) { wipeVaultStorage(appCtx) }
    navController.navigate("setup_fast") {
        popUpTo(0) { inclusive = true }
    }
}

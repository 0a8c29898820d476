package top.mirovo.app.ui

import android.content.Context
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.KeyRetriever
import top.mirovo.security.PvLog

/**
 * Если в Keystore нет сохранённых ключей — чистим состояние на IO-потоке и переводим
 * на первичную настройку, полностью сбрасывая back stack.
 */
internal suspend fun checkKeysAndRouteToSetup(
    keyRetriever: KeyRetriever,
    navController: NavHostController,
    context: Context,
) {
    if (keyRetriever.hasStoredKeys()) return
    PvLog.log(
        "SESSION",
        "b211: pin entered with no stored keys — routing to setup",
    )
    // withContext suspends until the IO cleanup returns, so the cleanup always finishes before
    // navigation.
    withContext(Dispatchers.IO) { purgePinLeftovers(context) }
    navController.navigate("setup") {
        // Removing the whole back stack, this route included, keeps Back from returning to the PIN
        // screen.
        popUpTo(0) { inclusive = true }
    }
}

package top.mirovo.app.ui

import androidx.navigation.NavHostController
import top.mirovo.security.PvLog
import top.mirovo.security.session.SessionManager

/**
 * Если при входе на дашборд сессия всё ещё [SessionManager.State.LOCKED],
 * веду на экран блокировки `lock`.
 */
internal suspend fun routeToLockIfLocked(navController: NavHostController) {
    if (SessionManager.state.value == SessionManager.State.LOCKED) {
        PvLog.log("SESSION", "build160: dashboard entered while LOCKED — routing to lock screen")
        // No popUpTo here, so the dashboard stays on the back stack beneath the lock screen.
        navController.navigate("lock")
    }
}

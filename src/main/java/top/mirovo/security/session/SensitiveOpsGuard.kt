package top.mirovo.security.session

import androidx.fragment.app.FragmentActivity
import top.mirovo.security.AppUnlock

/**
 * SensitiveOpsGuard – кросс-активити guard для opасных операций.
 *
 * Использование в любой Activity перед опасным действием:
 *
 *   SensitiveOpsGuard(appUnlock).withReauth(this, {
 *       // Вот здесь выполняется опасное действие — только после re-auth
 *   })
 *
 * Запрашивается биометрия через AppUnlock.requireBiometricForSensitiveOp.
 * Если успешно — действие выполняется.
 * Если отмена или неудача — onDenied(reason), действие НЕ выполняется.
 */
class SensitiveOpsGuard(private val appUnlock: AppUnlock) {

    interface ReauthCallback {
        /** Действие разрешено — можно выполнять. */
        fun onAuthorized(action: () -> Unit)

        /** Отклонено (отмена, неудача, lockout). Действие НЕ выполнялось. */
        fun onDenied(reason: String)
    }

    /**
     * Запросить re-auth, затем выполнить [action].
     *
     * @param activity FragmentActivity
     * @param action    Лямбда, вызываемая только после успешного re-auth.
     * @param onDenied  Опциональный callback при отклонении.
     */
    fun withReauth(
        activity: FragmentActivity,
        action: () -> Unit,
        onDenied: (String) -> Unit = {}
    ) {
        // The action runs only from onUnlocked. A cancelled or failed prompt goes to onDenied,
        // whose default does nothing, so callers that pass no handler get no feedback on denial.
        appUnlock.requireBiometricForSensitiveOp(activity, object : AppUnlock.UnlockCallback {
            override fun onUnlocked() {
                action()
            }
            override fun onLocked(reason: String) {
                onDenied(reason)
            }
        })
    }
}

package top.mirovo.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import top.mirovo.security.session.SessionManager
import java.util.concurrent.Executor

/**
 * App-level unlock layer.
 */
class AppUnlock(private val context: Context) {

    interface UnlockCallback {
        fun onUnlocked()
        fun onLocked(reason: String)
    }

    /** Check if biometric authentication is available. */
    fun isBiometricAvailable(): Boolean {
        val bm = BiometricManager.from(context)
        // Only strong-class biometrics count. Any other status, such as nothing enrolled or no
        // hardware, leads to PIN_REQUIRED.
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Show biometric prompt for sensitive operation (e.g. signing, showing seed).
     * On success, marks sensitive op confirmed in SessionManager.
     * On error, reports it through callback.onLocked.
     */
    fun showBiometricPrompt(
        activity: FragmentActivity,
        title: String = "Разблокировать MiroVo",
        subtitle: String = "Подтвердите биометрию",
        callback: UnlockCallback
    ) {
        // Main executor, so the callbacks run on the UI thread and may touch views.
        val executor = ContextCompat.getMainExecutor(context)
        // With BIOMETRIC_STRONG alone, a negative button is required and device credential is not
        // offered, so any PIN fallback is up to the caller.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .setConfirmationRequired(false)
            .build()

        val biometricPrompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    SessionManager.confirmSensitiveOp()
                    callback.onUnlocked()
                }

                override fun onAuthenticationFailed() {
                    // Single failed attempt — BiometricPrompt handles retry internally
                }

                // Terminal errors arrive here, including the negative "Отмена" button and user
                // cancel. The callback gets only the message text, not errorCode. The pending
                // operation is dropped, so the session returns to UNLOCKED and auto-lock works again.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    SessionManager.confirmSensitiveOp()
                    callback.onLocked("BIOMETRIC_FAILED: $errString")
                }
            })

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Require biometric for sensitive operation.
     * Marks the operation as pending in SessionManager, then shows the
     * biometric prompt, or reports PIN_REQUIRED when biometrics are unavailable.
     */
    fun requireBiometricForSensitiveOp(
        activity: FragmentActivity,
        callback: UnlockCallback
    ) {
        // The operation is marked pending before the prompt appears; the prompt's handlers call
        // confirmSensitiveOp for it. The PIN path does not mark it, so nothing is left pending.
        if (isBiometricAvailable()) {
            SessionManager.requireSensitiveOp()
            showBiometricPrompt(activity, "Подтвердите операцию", "Биометрия требуется для подписи / показа seed", callback)
        } else {
            callback.onLocked("PIN_REQUIRED")
        }
    }

    /**
     * Unlock vault with credentials through SessionManager.
     *
     * [dbOpener] = callback that opens the database with the keys
     */
    fun unlockWithCredentials(
        k1Seed: ByteArray,
        k2: ByteArray,
        dbOpener: (seed: ByteArray, k2: ByteArray) -> Unit
    ) {
        SessionManager.unlock(k1Seed, k2, dbOpener)
    }

    /** Manually lock the app. */
    fun lockManually() {
        SessionManager.lock()
    }
}

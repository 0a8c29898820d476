package top.mirovo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer
import top.mirovo.security.session.SessionManager

/** Removes the [SessionManager.lockWarningSec] observer when the effect is disposed. */
class LockWarningDisposable(val observer: Observer<Int>) : DisposableEffectResult {
    /**
     * Must be the same instance that was registered, or the observer stays attached after
     * disposal.
     */
    override fun dispose() {
        SessionManager.lockWarningSec.removeObserver(observer)
    }
}

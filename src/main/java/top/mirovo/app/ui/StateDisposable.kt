package top.mirovo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer
import top.mirovo.security.session.SessionManager

/** Helper wrapper -- храним ссылку на observer для dispose */
class StateDisposable(val observer: Observer<SessionManager.State>) : DisposableEffectResult {
    /**
     * Detaches the exact registered observer so state changes stop reaching the disposed
     * composition.
     */
    override fun dispose() {
        SessionManager.state.removeObserver(observer)
    }
}

/*
 * Compose effect disposal result whose dispose removes the held observer from
 * SessionManager.state.
 */
package top.mirovo.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Observer

import top.mirovo.security.session.SessionManager

class RescueDisposable(private val obs: Observer<Any?>) : DisposableEffectResult {
    override fun dispose() { SessionManager.state.removeObserver(obs) }
}

/*
 * Starts the session kit hold on KIT_V2 and ends it on any other step.
 */
package top.mirovo.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import top.mirovo.security.session.SessionManager

internal object KitHoldCollector : FlowCollector<SetupViewModel.SetupStep> {
    override suspend fun emit(value: SetupViewModel.SetupStep) {
        if (value == SetupViewModel.SetupStep.KIT_V2) {
            SessionManager.startKitHold()
        } else {
            SessionManager.endKitHold()
        }
    }
}

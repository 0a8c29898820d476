/*
 * Flow collector that saves a setup draft for every setup step the flow emits.
 */
package top.mirovo.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class DraftSaveCollector(private val model: SetupViewModel) :
    FlowCollector<SetupViewModel.SetupStep> {
    override suspend fun emit(value: SetupViewModel.SetupStep) {
        model.saveSetupDraft(value)
    }
}

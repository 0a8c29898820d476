package top.mirovo.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import top.mirovo.security.payout.HeartbeatEngine

internal class HeartbeatStateCollector(private val model: DashboardViewModel) : FlowCollector<HeartbeatEngine.State> {
    override suspend fun emit(value: HeartbeatEngine.State) {
        // Ok, Suspended and Failed end the run and reload via loadHb. The note is "OK:<n>" or
        // "ERR:<code>". Any other state only clears busy and keeps the old note. Nothing here
        // sets suspended back to false.
        when (value) {
            is HeartbeatEngine.State.Running -> model._hb.value = model._hb.value.copy(busy = true, note = "")
            is HeartbeatEngine.State.Ok -> { model._hb.value = model._hb.value.copy(busy = false, note = "OK:${value.n}"); model.loadHb() }
            is HeartbeatEngine.State.Suspended -> { model._hb.value = model._hb.value.copy(suspended = true, reason = value.reason, busy = false, note = ""); model.loadHb() }
            is HeartbeatEngine.State.Failed -> { model._hb.value = model._hb.value.copy(busy = false, note = "ERR:${value.code}"); model.loadHb() }
            else -> model._hb.value = model._hb.value.copy(busy = false)
        }
    }
}

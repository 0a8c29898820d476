package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.DashboardViewModel

// Labels and dialog parts of the vault details card (DashboardCardContent).

@Composable
internal fun RowScope.ResumeAutoButtonLabel(strings: Strings.Bundle) {
    Text(strings.hbResumeAuto)
}

/** Hides the dialog first, then publishes, so the dialog does not stay open while the call runs. */
@Composable
internal fun HeartbeatConfirmButton(viewModel: DashboardViewModel, showHbInfo: MutableState<Boolean>, strings: Strings.Bundle) {
    TextButton(onClick = { showHbInfo.value = false; viewModel.heartbeatPublishNow() }) { Text(strings.hbManualBtn.uppercase()) }
}

@Composable
internal fun HeartbeatDismissButton(showHbInfo: MutableState<Boolean>, strings: Strings.Bundle) {
    TextButton(onClick = { showHbInfo.value = false }) { Text(strings.cancel) }
}

@Composable
internal fun HeartbeatDialogTitle(strings: Strings.Bundle) {
    Text(strings.hbTitle)
}

@Composable
internal fun HeartbeatDialogText(strings: Strings.Bundle) {
    Text(strings.hbManualInfo)
}

@Composable
internal fun RowScope.SetupButtonLabel(strings: Strings.Bundle) {
    Text(strings.dashResumeSetup.uppercase())
}

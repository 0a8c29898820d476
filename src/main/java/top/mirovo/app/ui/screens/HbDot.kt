package top.mirovo.app.ui.screens

import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Heartbeat bar of the dashboard: [progress] from DashboardViewModel.hbProgress (0..1). */
@Composable
fun HbDot(progress: Float, modifier: Modifier) {
    LinearProgressIndicator(progress = { progress }, modifier = modifier)
}

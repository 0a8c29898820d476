package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lambda para el texto de razón del reclamo. Lee [HeirsViewModel.HeirsState] del [State]. */
internal class HeirsClaimReasonText(
    private val state: State<HeirsViewModel.HeirsState>,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Compose this only while claimReason is non-null, because a null value throws during
     * composition.
     */
    @Composable
    override fun ColumnScope.invoke() {
        Text(
            text = state.value.claimReason!!,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Shows the claim reason from the heirs state inside a column, in small body type with 16 dp
 * padding on every side.
 */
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
@Composable
internal fun ColumnScope.HeirsClaimReasonText(
    state: State<HeirsViewModel.HeirsState>,
) {
        // Callers must place this only while claimReason is non-null, because a null value makes
        // the !! throw during composition.
        Text(
            text = state.value.claimReason!!,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
}

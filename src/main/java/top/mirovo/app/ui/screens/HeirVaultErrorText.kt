/*
 * Shows the screen's error message as small, padded text in a Column, read from a shared UI state
 * holder.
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

import top.mirovo.app.ui.viewmodel.HeirVaultViewModel

internal class HeirVaultErrorText(
    private val state: State<HeirVaultViewModel.UiState>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // Reading state.value here recomposes the text when the state changes, and the !! throws
        // unless errorMessage is non-null whenever this runs.
        Text(
            text = state.value.errorMessage!!,
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(16.dp),
        )
    }
}

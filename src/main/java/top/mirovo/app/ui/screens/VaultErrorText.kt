/*
 * Shows the VaultState's error message as padded text in the theme's onErrorContainer color.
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

import top.mirovo.app.ui.viewmodel.DashboardViewModel

@Composable
internal fun ColumnScope.VaultErrorText(state: State<DashboardViewModel.VaultState>) {
    // errorMessage must be non-null here, because the !! throws NullPointerException when it is
    // null.
    Text(state.value.errorMessage!!, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onErrorContainer)
}

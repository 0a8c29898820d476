/*
 * Shows one padded error line in the error-container text colour.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DepositErrorContent(
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    loadError: androidx.compose.runtime.MutableState<String?>,
) {
    // Prefers errorMessage; if both states are null the !! throws, so callers must show this only
    // when one holds text.
    Text(
        errorMessage.value ?: loadError.value!!,
        color = MaterialTheme.colorScheme.onErrorContainer,
        modifier = Modifier.padding(16.dp),
    )
}

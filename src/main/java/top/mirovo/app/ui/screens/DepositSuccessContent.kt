/*
 * Shows the stored success message as padded text in the primary-container content colour.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DepositSuccessContent(successMessage: androidx.compose.runtime.MutableState<String?>) {
    // Throws on null, so compose this only while a success message is set.
    val msg = successMessage.value!!
    Text(
        msg,
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}

/*
 * Shows an error line inside a column, reading the message from the heirs state and coloured for
 * text on an error container.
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
import top.mirovo.app.ui.i18n.Strings

/** Lambda para el texto de error. Lee [HeirsViewModel.HeirsState] del [State]. */
@Composable
internal fun ColumnScope.HeirsErrorText(
    s: Strings.Bundle,
    state: State<HeirsViewModel.HeirsState>,
) {
        // A null errorMessage falls back to the bundle's heirsNoVault text, while any non-null
        // message, even an empty one, is shown as it is.
        Text(
            text = state.value.errorMessage ?: s.heirsNoVault,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
}

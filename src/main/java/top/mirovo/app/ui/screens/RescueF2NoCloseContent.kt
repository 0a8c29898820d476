/*
 * Shows a fixed read-only message for the F2 state, with no buttons or close actions, in
 * onErrorContainer color; as a ColumnScope extension it lays out inside the caller's column.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.mirovo.app.ui.i18n.Strings

/** F2 state 硬 block body: 只读,无任何关闭/owner 操作 UI。 */
@Composable
internal fun ColumnScope.RescueF2NoCloseContent(
    bundle: Strings.Bundle,
) {
        Text(
            text = bundle.rescueF2NoClose,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
}

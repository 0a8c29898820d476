/*
 * Supplies the top bar's retry action, an icon button that asks the view model to load again and
 * takes its spoken label from the bundle.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/** Lambda para las acciones de TopAppBar: botón Reintentar. */
@Composable
internal fun RowScope.HeirsRetryIconButton(
    viewModel: HeirsViewModel,
    s: Strings.Bundle,
) {
        // Each tap calls load() again, and the icon's contentDescription carries the retry label
        // because the button shows no text.
        IconButton(
            onClick = { viewModel.load() },
            content = {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = s.heirsRetryButton,
                )
            },
        )
}

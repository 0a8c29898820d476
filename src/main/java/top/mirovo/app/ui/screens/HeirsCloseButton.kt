package top.mirovo.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/** Lambda para el botón "Cerrar" del diálogo de confirmación. */
@Composable
internal fun HeirsCloseButton(
    viewModel: HeirsViewModel,
    s: Strings.Bundle,
) {
    /**
     * The confirm action calls executeClose on the view model and does nothing else.
     */
    TextButton(
        onClick = { viewModel.executeClose() },
        content = { Text(s.closePlanConfirm) },
    )
}

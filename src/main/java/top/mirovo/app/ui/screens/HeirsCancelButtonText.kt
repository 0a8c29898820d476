package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/** Lambda para el texto del botón "Cancelar" del diálogo de confirmación. */
/**
 * Only the label is supplied here. The enclosing button in the dialog handles the cancel
 * click.
 */
@Composable
internal fun RowScope.HeirsCancelButtonText(
    s: Strings.Bundle,
) {
        Text(s.closePlanCancel)
}

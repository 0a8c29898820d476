/*
 * Draws the execute button's label from the bundle, centred at 17 sp, for use in a button's row
 * content.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import top.mirovo.app.ui.i18n.Strings

/** Lambda para el texto del botón "Ejecutar plan". */
@Composable
internal fun RowScope.HeirsExecuteButtonText(
    s: Strings.Bundle,
) {
        // fillMaxWidth lets TextAlign.Center work across the whole row, and the fixed 22 sp line
        // height keeps wrapped lines evenly spaced.
        Text(
            s.heirsExecuteButton,
            fontSize = 17.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
}

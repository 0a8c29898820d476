/*
 * Draws the claim button's label from the string bundle at 17 sp, as a RowScope extension for a
 * button's row content.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import top.mirovo.app.ui.i18n.Strings

/** Lambda para el texto del botón "Reclamar herencia". */
@Composable
internal fun RowScope.HeirsClaimButtonText(
    s: Strings.Bundle,
) {
        Text(
            s.heirsClaimButton,
            fontSize = 17.sp,
        )
}

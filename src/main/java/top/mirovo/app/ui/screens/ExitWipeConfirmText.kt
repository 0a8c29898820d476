/*
 * Draws the wipe-confirm label as a RowScope extension, so it can sit in a button's content row.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import top.mirovo.app.ui.i18n.Strings

// Label of the wipe-confirm button on the exit screen.
internal class ExitWipeConfirmText(private val s: Strings.Bundle) {
    @Composable
    fun RowScope.invoke() {
        // Setting 17 sp here overrides the size of the inherited text style.
        Text(
            text = s.exitVaultWipeConfirm,
            fontSize = 17.sp
        )
    }
}

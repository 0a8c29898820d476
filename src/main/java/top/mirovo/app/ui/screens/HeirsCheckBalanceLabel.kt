/*
 * Shows the localized check-balance text as a Text inside a RowScope, such as a button's content
 * slot.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/**
 * Label of the check-balance button.
 */
internal class HeirsCheckBalanceLabel(private val strings: Strings.Bundle) {

    @Composable
    operator fun RowScope.invoke() {
        Text(strings.heirsCheckBalance)
    }
}

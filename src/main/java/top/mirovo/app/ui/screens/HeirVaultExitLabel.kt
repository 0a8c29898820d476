/*
 * Shows the exit label from the given localized string bundle as plain text inside a Row.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import top.mirovo.app.ui.i18n.Strings

internal class HeirVaultExitLabel(private val s: Strings.Bundle) {
    @Composable
    fun RowScope.invoke() {
        Text(text = s.heirVaultExit)
    }
}

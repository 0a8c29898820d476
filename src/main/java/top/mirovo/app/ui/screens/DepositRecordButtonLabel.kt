/*
 * Returns a Compose row-content lambda that shows the localized deposit-record button text from
 * the bundle.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

internal fun DepositRecordButtonLabel(s: Strings.Bundle): @Composable RowScope.() -> Unit = {
    Text(s.depositRecordButton)
}

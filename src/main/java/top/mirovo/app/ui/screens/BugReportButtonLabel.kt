/*
 * Draws the localized bug-report text as a RowScope extension, so it can sit inside a button's row
 * content.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import top.mirovo.app.ui.i18n.Strings

// bug 反馈按钮的文案。
@Composable
internal fun RowScope.BugReportButtonLabel(
    bundle: Strings.Bundle
) {
        Text(bundle.bugReportButton)
}

/*
 * Draws the bundle's ownerCloseRetryButton string as RowScope content, for placing inside a
 * button's row slot.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import top.mirovo.app.ui.i18n.Strings

// 重试按钮的文案。
@Composable
internal fun RowScope.RetryButtonLabel(
    bundle: Strings.Bundle
) {
        Text(bundle.ownerCloseRetryButton)
}

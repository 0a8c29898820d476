package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import top.mirovo.app.ui.i18n.Strings

// 重试按钮的文案。
internal class RetryButtonLabel(
    private val bundle: Strings.Bundle
) : @Composable (RowScope.() -> Unit) {
    /**
     * Serves as RowScope button content; renders only the retry label.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        Text(bundle.ownerCloseRetryButton)
    }
}

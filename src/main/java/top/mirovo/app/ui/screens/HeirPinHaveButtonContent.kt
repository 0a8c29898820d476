package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/**
 * Button content lambda on the heir entry screen that shows the localized heir PIN "have" button label.
 */
internal class HeirPinHaveButtonContent(
    private val s: Strings.Bundle,
) {
    /**
     * RowScope receiver lets this run as a button's row content, placing the label inside it.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text = s.heirPinHaveButton)
    }
}

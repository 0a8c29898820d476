package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

// Cancel label shown inside the exit screen's outlined button.
internal class ExitCancelText(private val s: Strings.Bundle) {
    @Composable
    fun RowScope.invoke() {
        // No fontSize is given, so the theme's default text style applies.
        Text(text = s.cancel)
    }
}

package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/** Label of the button that leads to Rescue. */
class ClaimGoRescueText(
    private val s: Strings.Bundle,
) {
    /**
     * The RowScope receiver means it is called inside a Row, such as a button's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(s.claimGoRescue)
    }
}

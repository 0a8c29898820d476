/*
 * Shows the top bar title from the bundle, wrapping to at most three lines and cutting off longer
 * text with an ellipsis.
 */
package top.mirovo.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import top.mirovo.app.ui.i18n.Strings

/** Lambda para el título TopAppBar. */
@Composable
internal fun HeirsTitleText(
    s: Strings.Bundle,
) {
    Text(
        s.heirsTitle,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

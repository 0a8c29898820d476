/*
 * Renders the deposit send button's caption from the localized string bundle at 17 sp, as a Text
 * inside a Row.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import top.mirovo.app.ui.i18n.Strings

/** Подпись на кнопке отправки депозита. */
@Composable
internal fun RowScope.DepositSendButtonLabel(s: Strings.Bundle) {
    Text(
        text = s.depositTwSend,
        fontSize = 17.sp
    )
}

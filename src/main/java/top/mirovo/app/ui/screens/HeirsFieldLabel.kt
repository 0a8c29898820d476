package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/** Label of heir [h]'s K2 field in [HeirsColumnContent]. */
internal class HeirsFieldLabel(private val s: Strings.Bundle, private val h: HeirInfo) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Text(s.heirsK2Label.replace("%s", h.name)) }
}

/** Placeholder of the K2 fields: 16 bytes as hex. */
internal class HeirsFieldPlaceholder(private val s: Strings.Bundle) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Text(s.heirsK2Placeholder) }
}

/** Content of the "verify keys" button. */
internal fun HeirsOutlinedButtonContent(s: Strings.Bundle): @Composable RowScope.() -> Unit = { Text(s.heirsVerifyKeys) }

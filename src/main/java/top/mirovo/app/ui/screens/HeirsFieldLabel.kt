package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.mirovo.app.ui.i18n.Strings

/** Label of heir [h]'s K2 field in [HeirsColumnContent]. */
internal fun HeirsFieldLabel(s: Strings.Bundle, h: HeirInfo): @Composable () -> Unit = { Text(s.heirsK2Label.replace("%s", h.name)) }

/** Placeholder of the K2 fields: 16 bytes as hex. */
internal fun HeirsFieldPlaceholder(s: Strings.Bundle): @Composable () -> Unit = { Text(s.heirsK2Placeholder) }

/** Content of the "verify keys" button. */
internal fun HeirsOutlinedButtonContent(s: Strings.Bundle): @Composable RowScope.() -> Unit = { Text(s.heirsVerifyKeys) }

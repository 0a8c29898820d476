/*
 * Shows a fixed block of localized text: a bold title, an intro paragraph, then seven body lines,
 * each read from the Strings.Bundle passed in. It keeps no state of its own, and every text uses
 * the on-tertiary-container color; the column draws no background, so that color is read against
 * whatever surface the caller puts behind it.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.mirovo.app.ui.i18n.Strings

/**
 * Takes the bundle as a parameter rather than looking it up, so the language shown is whichever
 * bundle the caller passes.
 */
@Composable
internal fun AboutProtectionSection(strings: Strings.Bundle) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Text(
            strings.protectionTitle,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        // 8 dp gaps separate the title, the intro and the list; the seven list lines after the
        // second spacer have no gaps between them.
        Spacer(Modifier.height(8.dp))
        Text(
            strings.protectionIntro,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        Spacer(Modifier.height(8.dp))
        // These lines appear in this order, and each is a single Text, so a string containing line
        // breaks wraps inside its own entry.
        Text(strings.protectionAbuse, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
        Text(strings.protectionFraud, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
        Text(strings.protectionInflation, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
        Text(strings.protectionCrisis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
        Text(strings.protectionBetrayal, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
        Text(strings.protectionFamily, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
        Text(strings.protectionImpulse, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onTertiaryContainer)
    }
}

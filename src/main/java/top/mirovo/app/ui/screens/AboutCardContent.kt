/*
 * Draws the body of an about card: a header row with a security icon beside a bold localized
 * title, followed by five bullet lines. All text comes from the passed Strings.Bundle, and every
 * element uses the theme's onSecondaryContainer color.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings

@Composable
internal fun ColumnScope.AboutCardContent(s: Strings.Bundle) {
    // The width is filled and 16dp of padding is added on every side, so content stays inset from
    // the card's edges.
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services,
            // and the title beside it carries the meaning.
            Icon(
                imageVector = Icons.Default.Security,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = s.aboutFeaturesAutonomy,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The 12dp gap separates the header from the bullet list.
        Spacer(Modifier.height(12.dp))
        // The order of these calls sets the top-to-bottom order of the bullets, and each call
        // passes the same color explicitly.
        BulletText(s.aboutAutoNoCustodian, MaterialTheme.colorScheme.onSecondaryContainer)
        BulletText(s.aboutAutoRelayer, MaterialTheme.colorScheme.onSecondaryContainer)
        BulletText(s.aboutAutoOffline, MaterialTheme.colorScheme.onSecondaryContainer)
        BulletText(s.aboutAutoKeys, MaterialTheme.colorScheme.onSecondaryContainer)
        BulletText(s.aboutAutoOpen, MaterialTheme.colorScheme.onSecondaryContainer)
    }
}

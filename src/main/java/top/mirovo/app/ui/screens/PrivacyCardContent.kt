/*
 * Renders a fixed, top-to-bottom privacy statement: a header row with an icon and title, a general
 * group of bullets, two bold-headed bullet groups, then a closing bold line. All text comes from
 * the strings bundle given to the constructor, so showing another language means building the
 * class with another bundle. The layout keeps no state of its own. Every icon and text uses
 * onPrimaryContainer, the Material color meant to sit on a primaryContainer surface.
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
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.mirovo.app.ui.i18n.Strings

/**
 * Content of the privacy card on the About screen.
 */
internal class PrivacyCardContent(private val s: Strings.Bundle) {
    /**
     * Declared as an extension on ColumnScope, so callers can invoke it only inside a Column-style
     * scope; the body does not use that receiver and lays out its own Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The 16dp padding on every side insets all rows from the card edge, and fillMaxWidth lets
        // long lines wrap at the card width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Because contentDescription is null, accessibility services skip the icon and
                // announce only the heading text beside it.
                Icon(
                    Icons.Filled.VerifiedUser,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    s.aboutFeaturesPrivacy,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // A 12dp gap separates the header from the first bullets, while the later groups are
            // separated by 8dp.
            Spacer(modifier = Modifier.height(12.dp))
            // BulletText takes the text and its color by position, and each call passes the same
            // color so the bullets match the headings.
            BulletText(
                s.aboutPrivacyConcept,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyNoBackend,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyNoLogs,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            // Each 8dp spacer comes before a bold bodyMedium subheading, so a group reads as a
            // subheading followed by its bullets. Adding a group means repeating this spacer, Text
            // and BulletText pattern.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                s.aboutPrivacyXmr,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // These five bullets are written out by hand, so a new bullet needs a new bundle
            // property plus another call here.
            BulletText(
                s.aboutPrivacyXmrBullet1,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyXmrBullet2,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyXmrBullet3,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyXmrBullet4,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyXmrBullet5,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                s.aboutPrivacyMonero,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // This group has four bullets and the one above has five; the counts are fixed by
            // these calls, not by the bundle.
            BulletText(
                s.aboutPrivacyMoneroBullet1,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyMoneroBullet2,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyMoneroBullet3,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            BulletText(
                s.aboutPrivacyMoneroBullet4,
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // No bullets or spacer follow this closing line, so the Column's 16dp bottom padding
            // alone ends the card.
            Text(
                s.aboutPrivacyCombined,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Renders a close plan in a Material 3 alert dialog for the user to confirm. It only displays the
 * plan; both buttons and the dismiss handler come from the caller. A null total shows a dash after
 * the localized label.
 */
package top.mirovo.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.currentStrings

/** The close plan to confirm: its total as the title, one row per payment, then the plan's note. */
@Composable
fun ClosePlanDialog(
    total: String?,
    rows: List<String>,
    note: String?,
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(currentStrings().closePlanTotal + ": " + (total ?: "—")) },
    text = {
        Column {
            // Each row is shown as given, in small body text; an empty list leaves only the
            // optional note.
            rows.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            note?.let { Spacer(Modifier.height(8.dp)); Text(it) }
        }
    },
    confirmButton = confirmButton,
    dismissButton = dismissButton,
)

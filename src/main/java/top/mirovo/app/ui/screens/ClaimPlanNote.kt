/*
 * Shows the plan note text for the state's plan reason and, only when that reason is term_ended, a
 * full-width rescue button that calls onRescue. The card holds no state of its own, and the caller
 * decides what the rescue action does.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.ClaimViewModel
import top.mirovo.app.ui.viewmodel.planNoteText

// Card content: plan note for the current plan reason, with a rescue button when the term has ended.
@Composable
internal fun ColumnScope.ClaimPlanNoteContent(
    bundle: Strings.Bundle,
    onRescue: () -> Unit,
    stateDelegate: State<ClaimViewModel.ClaimState>,
) {
    val state by stateDelegate
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // The note is recomputed on each recomposition from the bundle and the current
                // reason, so a change in either updates it without extra state.
                val planNote = planNoteText(bundle, state.planReason)
                Text(
                    planNote,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Self-Rescue nur bei term_ended
                if (state.planReason == "term_ended") {
                    // The comparison is exact and case-sensitive. Any other reason hides both the
                    // spacer and the button, leaving only the note.
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = onRescue,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(bundle.claimRescue) }
                }
    }
}

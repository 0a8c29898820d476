/*
 * Renders, inside the caller's column scope, a payout list taken from the claim state. It shows a
 * mode-dependent heading, one row per entry of f2Participants with a name and an XMR amount, and a
 * mode-dependent footnote. The f2Mode flag picks the F1 or F2 heading, note and creator label,
 * while the same participant list is shown in both modes.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.viewmodel.ClaimViewModel

// Card content: payout breakdown per participant.
@Composable
internal fun ColumnScope.ClaimParticipantsContent(
    bundle: Strings.Bundle,
    stateDelegate: State<ClaimViewModel.ClaimState>,
) {
    // Reading through the delegated State makes this composable recompose whenever a new
    // ClaimState is published, and every field below comes from that one snapshot.
    val state by stateDelegate
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // Teilnehmer-Aufgliederung.
                    Text(
                        if (state.f2Mode) bundle.claimF2Breakdown
                        else bundle.claimF1Breakdown,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                // Rows follow list order. An empty list leaves only the heading, the two spacers
                // and the note.
                for (p in state.f2Participants) {
                    // The first matching branch wins. A creator entry never shows its own name: it
                    // gets the creator-share label in F2 mode and the owner-close label otherwise.
                    // Any other entry falls back to a dash when its name is empty or whitespace
                    // only.
                    val displayName = when {
                        p.isCreator && state.f2Mode -> bundle.claimCreatorShare
                        p.isCreator -> bundle.ownerCloseParticipantName
                        p.name.isNotBlank() -> p.name
                        else -> "—"
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            displayName,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Dividing piconero by 1e12 gives XMR, rounded to four decimals, so
                        // 1234567890000 shows as 1.2346 XMR. The format uses the default locale,
                        // so the decimal separator may be a comma.
                        Text(
                            "%.4f XMR".format(p.amountPiconero / 1e12),
                            color = MaterialTheme.colorScheme.onTertiaryContainer,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                    // Like the heading, the footnote follows f2Mode rather than anything in the
                    // participant list.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (state.f2Mode) bundle.claimF2Note else bundle.claimF1Note,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
    }
}

/*
 * Renders the heirs screen body from the view model's state. It shows a count header, then for
 * each heir a row with the name, share percentage, shortened address and an optional verification
 * badge, followed by a key input field. Edits go to setK2 and the button calls verifyKeys. The new
 * state then flows back through state.value, which recomposes this content. The verified list and
 * the allVerified and quorumRequired values decide which badges and hint texts appear.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings

/**
 * Holds no state of its own: every value shown comes from the State passed in, and every user
 * action goes to viewModel.
 */
internal class HeirsColumnContent(
    private val strings: Strings.Bundle,
    private val viewModel: HeirsViewModel,
    private val state: State<HeirsViewModel.HeirsState>
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // Reading state.value once in composition subscribes this content to changes and keeps all
        // sections below on one snapshot.
        val s = state.value
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("${strings.heirsCountLabel}: ${s.heirs.size}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))

            s.heirs.forEachIndexed { i, h ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.weight(1f)) {
                        // proportionBp is divided by 100, so 2500 shows as "25.00%".
                        Text("${h.name} — ${"%.2f%%".format(h.proportionBp / 100.0)}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        // Always appends "..." after at most the first 16 characters, even when
                        // the address is shorter.
                        Text(h.address.take(16) + "...", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // No badge appears when verified has no entry at index i or that entry is
                    // null, e.g. before verifyKeys has run.
                    s.verified.getOrNull(i)?.let { verified ->
                        if (verified)
                            Text(strings.heirsKeyVerified, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        else
                            Text(strings.heirsKeyMismatch, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The field shows only what the state holds; a missing k2Inputs entry shows as
                // empty.
                OutlinedTextField(
                    value = s.k2Inputs.getOrNull(i).orEmpty(),
                    onValueChange = { viewModel.setK2(i, it) },
                    label = HeirsFieldLabel(strings, h),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(), placeholder = HeirsFieldPlaceholder(strings)
                )
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { viewModel.verifyKeys() },
                modifier = Modifier.fillMaxWidth(), content = HeirsOutlinedButtonContent(strings)
            )

            if (s.allVerified) {
                Spacer(Modifier.height(8.dp))
                val hint = if (s.quorumRequired > 0) {
                    // Counts only true entries, so null and false both count as unverified; with 3
                    // of 5 true and 5 heirs the text gets 3, then 5.
                    val verifiedCount = s.verified.count { it == true }
                    // The template holds two placeholders: verified count first, then the total.
                    strings.heirsQuorumReached
                        .replaceFirst("%d", verifiedCount.toString())
                        .replaceFirst("%d", s.heirs.size.toString())
                } else {
                    strings.heirsAllVerifiedHint
                }
                Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Shown only while a quorum applies and allVerified is false, so it never appears
            // together with the hint above.
            if (s.quorumRequired > 0 && !s.allVerified) {
                Spacer(Modifier.height(8.dp))
                Text(strings.heirsQuorumHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

        }
    }
}

/*
 * Renders the body shown after an on-chain close succeeds: a bold title, the success message, an
 * optional note and transaction hash, and a full-width done button. The rescue state comes in as a
 * State delegate, so each field read here subscribes this body to state changes and it recomposes
 * when they change. The note and hash rows appear only when their values are non-null. The done
 * button only invokes onDone, so whatever happens next is up to the caller.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import top.mirovo.app.ui.i18n.Strings

/** 链上关闭成功 body:标题 + 成功消息 + 可选备注/txHash + "完成"按钮。 */
@Composable
internal fun ColumnScope.OwnerCloseSuccessContent(
    bundle: Strings.Bundle,
    onDone: () -> Unit,
    stateDelegate: State<RescueViewModel.RescueState>,
) {
    /**
     * Delegating to State means each read goes through stateDelegate.value, so reads in this body
     * make it recompose when the rescue state changes.
     */
    val state: RescueViewModel.RescueState by stateDelegate
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = bundle.ownerCloseSuccessTitle,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The !! throws if successMessage is null, so this body must only be shown once the
            // state carries a success message.
            Text(
                text = state.successMessage!!,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            // The spacer sits inside let, so a null note drops both the text and its 8dp gap
            // rather than leaving empty space.
            state.successNote?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            state.txHash?.let {
                Spacer(modifier = Modifier.height(8.dp))
                // take(24) keeps at most 24 characters and the ellipsis is always appended: a
                // 66-character hash shows its first 24 plus "...", and a 10-character hash shows
                // all 10 plus "...".
                Text(
                    text = bundle.ownerCloseTxHash + ": " + it.take(24) + "...",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(bundle.ownerCloseDoneButton)
            }
        }
}

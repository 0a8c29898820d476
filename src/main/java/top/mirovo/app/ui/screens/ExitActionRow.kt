/*
 * Draws two text buttons side by side that act on state passed in by the caller. The first hands
 * the context to KitPrinter to reprint the cached PDF, and the second clears showPdfConsent.
 * Reprinting does not touch showPdfConsent, so the dialog stays open after that tap.
 */
package top.mirovo.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.print.KitPrinter

// Secondary actions of the PDF consent dialog: reprint the cached PDF or cancel.
internal class ExitActionRow(
    private val context: Context,
    private val s: Strings.Bundle,
    private val showPdfConsent: MutableState<Boolean>
) {
    @Composable
    fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This runs again on every tap, because nothing here records that a reprint already
            // happened.
            TextButton(
                onClick = { KitPrinter.reprintCachedPdf(context) }
            ) { Text(s.exitVaultPdfReprint) }
            // Arrangement.Start adds no space between children, so this fixed 4 dp gap is the only
            // thing separating the two buttons.
            Spacer(modifier = Modifier.width(4.dp))
            // Cancel only closes the consent dialog.
            TextButton(
                onClick = {
                    showPdfConsent.value = false
                }
            ) { Text(s.cancel) }
        }
    }
}

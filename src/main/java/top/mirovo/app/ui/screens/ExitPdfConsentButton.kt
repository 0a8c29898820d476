package top.mirovo.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import top.mirovo.app.ui.i18n.Strings

// Confirm button of the PDF consent dialog: enabled only once consent is
// checked; on tap it closes the dialog and starts the exit-and-wipe.
internal class ExitPdfConsentButton(
    private val viewModel: ExitVaultViewModel,
    private val pdfConsentChecked: MutableState<Boolean>,
    private val showPdfConsent: MutableState<Boolean>,
    private val s: Strings.Bundle
) {
    @Composable
    fun invoke() {
        // Reading the state here makes the button recompose and re-enable when consent is checked.
        val pdfChecked = pdfConsentChecked.value
        TextButton(
            onClick = {
                showPdfConsent.value = false
                viewModel.executeExitAndWipe()
            },
            enabled = pdfChecked
        ) {
            Text(s.exitVaultPdfConfirmBtn)
        }
    }
}

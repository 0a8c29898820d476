/*
 * Walks the user through leaving the vault by rendering whatever `ExitVaultViewModel` publishes in
 * its state flow: a progress view, an error card, a success card, or the starting explanation with
 * the exit buttons. Every route that starts the wipe ends in `vm.executeExitAndWipe()`. The main
 * button calls it directly when there is no usable cached PDF; otherwise it opens a consent dialog
 * whose buttons call it. When `state.wiped` becomes true, a delayed effect hands control back
 * through `onExitComplete`. The dialog's visibility and its checkbox live in remembered
 * `MutableState` holders that two helper calls inside the dialog also receive.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.delay
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.app.ui.print.KitPrinter

/**
 * Seyfdan chiqish ekrani: ma'lumotlarni o'chiradi va o'chirilgandan keyin
 * [onExitComplete] ni chaqiradi.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExitVaultScreen(
    onBack: () -> Unit,
    onExitComplete: () -> Unit,
) {
    val s = currentStrings()
    // `viewModel()` keeps the same instance across recompositions and configuration changes, so a
    // wipe already in progress keeps reporting into this screen.
    val vm: ExitVaultViewModel = viewModel()
    val state by vm.state.collectAsState()
    val context = LocalContext.current

    // These are kept as `MutableState` objects rather than bare `remember` delegates so the same
    // holders can be handed to `ExitPdfConsentButton` and `ExitActionRow`. The `by` delegates
    // below read and write these same holders.
    val showPdfConsentState = remember { mutableStateOf(false) }
    val pdfConsentState = remember { mutableStateOf(false) }
    var showPdfConsent by showPdfConsentState
    var pdfConsentChecked by pdfConsentState

    // Keyed on `state.wiped`, so this effect restarts only when that flag changes. The 1200 ms
    // pause keeps the success card on screen before navigation. If the screen leaves composition
    // during the pause, the coroutine is cancelled and `onExitComplete` is not called.
    LaunchedEffect(state.wiped) {
        if (state.wiped) {
            delay(1200)
            onExitComplete()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(s.exit_vault) },
                navigationIcon = {
                    if (!state.processing && !state.wiped) {
                        // The back arrow is hidden while the wipe is running and after it has
                        // finished, so the user cannot leave halfway through or return to a vault
                        // that has been wiped.
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = s.back)
                        }
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(16.dp))

            // The branches are checked in order, and only the first match is shown. For example,
            // processing=false, error="x", wiped=true shows the error card, not the success card.
            // A running process hides both the error and the success panels.
            when {
                state.processing -> {
                    Text(
                        text = state.statusText,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(16.dp))
                    // No progress value is passed, so the bar is indeterminate. `statusText` above
                    // is the only sign of which step is running.
                    LinearProgressIndicator()
                }
                state.error != null -> {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            Text(
                                s.records_saved_but_error,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            Spacer(Modifier.height(8.dp))
                            // `orEmpty()` covers reading `error` a second time through the
                            // delegated state, where the compiler cannot smart-cast it to
                            // non-null.
                            Text(
                                state.error.orEmpty(),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            Spacer(Modifier.height(8.dp))
                            // The error panel offers only a way back. There is no retry here, so
                            // starting again means coming back to this screen.
                            OutlinedButton(onClick = onBack) {
                                Text(s.back)
                            }
                        }
                    }
                }
                state.wiped -> {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    ) {
                        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                s.all_data_deleted,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                s.thank_you_for_using,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                else -> {
                    Card {
                        Column(Modifier.padding(16.dp)) {
                            Text(s.exit_vault, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                s.exit_vault_explanation,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    // The dialog opens only for a cached file that exists and has at least one
                    // byte. A zero-length file counts as having no cache, so the wipe starts at
                    // once.
                    Button(
                        onClick = {
                            // Keshlangan PDF bo'lsa — avval rozilik dialogi.
                            val cached = KitPrinter.cachedPdfFile(context)
                            if (cached.exists() && cached.length() > 0) {
                                // The tick is cleared on every opening, so a tick from an earlier
                                // dismissed dialog cannot pre-enable the "Yes" button.
                                pdfConsentChecked = false
                                showPdfConsent = true
                            } else {
                                // Kesh yo'q — avtomatik eksport yo'q, darhol wipega.
                                vm.executeExitAndWipe()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) {
                        Icon(Icons.Default.Warning, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(s.exit_and_erase_confirm)
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Lock, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(s.back)
                    }
                }
            }

            // Avto-PDF rozilik dialogi.
            if (showPdfConsent) {
                // Dismissing the dialog by tapping outside or pressing back only hides it. No wipe
                // starts, and the user stays on the starting panel.
                AlertDialog(
                    onDismissRequest = { showPdfConsent = false },
                    title = { Text(s.export_panic_pdf_title) },
                    text = {
                        Column {
                            Text(s.export_panic_pdf_question)
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The tick gates only the consent button ("I have saved the kit");
                                // its value is not passed to the view model.
                                Checkbox(
                                    checked = pdfConsentChecked,
                                    onCheckedChange = { pdfConsentChecked = it },
                                )
                                // The label text is `remember_my_choice`, but the box only drives
                                // `pdfConsentChecked`. Nothing in this function stores it beyond
                                // the dialog.
                                Text(s.remember_my_choice, modifier = Modifier.padding(start = 4.dp))
                            }
                            Text(
                                s.remember_my_choice_toggle_hint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                    confirmButton = {
                        Column(horizontalAlignment = Alignment.End) {
                            // "Yes" waits for the tick; the export is the reprint button, used before.
                            Button(
                                onClick = {
                                    showPdfConsent = false
                                    vm.executeExitAndWipe()
                                },
                                enabled = pdfConsentChecked,
                            ) { Text(s.yes) }
                            // This helper receives the view model and both state holders, so it
                            // can read or change the tick and close the dialog. Its return value
                            // is invoked immediately.
                            ExitPdfConsentButton(vm, pdfConsentState, showPdfConsentState, s).invoke()
                        }
                    },
                    dismissButton = {
                        Column {
                            // Unlike "Yes", this button does not wait for the tick. It closes the
                            // dialog and starts the wipe straight away.
                            OutlinedButton(onClick = {
                                showPdfConsent = false
                                vm.executeExitAndWipe()
                            }) {
                                Text(s.no_just_exit)
                            }
                            // This helper gets the context and the visibility holder, but not the
                            // tick holder. It can close the dialog but cannot see the checkbox.
                            ExitActionRow(context, s, showPdfConsentState).invoke()
                        }
                    },
                )
            }
        }
    }
}

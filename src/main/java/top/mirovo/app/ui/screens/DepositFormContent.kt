/*
 * Lays out the deposit form: a heading, a hint, an amount field, a transaction-hash field and a
 * submit button, all backed by MutableState owned by the caller. Each edit is cleaned up before it
 * is written into its state. On click, the handler checks that a vault record exists and that the
 * amount parses to a positive piconero value, and puts a bundle message into errorMessage if
 * either check fails. Otherwise it sets extProcessing, clears both messages and launches
 * submitDeposit in the given scope, passing the same states for it to update.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.db.entity.VaultRecordEntity

@Composable
internal fun DepositFormContent(
    bundle: Strings.Bundle,
    scope: CoroutineScope,
    extAmountText: androidx.compose.runtime.MutableState<String>,
    txHashText: androidx.compose.runtime.MutableState<String>,
    record: androidx.compose.runtime.MutableState<VaultRecordEntity?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
    extProcessing: androidx.compose.runtime.MutableState<Boolean>,
    successMessage: androidx.compose.runtime.MutableState<String?>,
    balanceTick: androidx.compose.runtime.MutableState<Int>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(bundle.depositSectionExt, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            bundle.depositTestHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
        Spacer(Modifier.height(8.dp))
        // Only digits, '.' and ',' are kept, and each comma becomes a dot, so typing "1,5 XMR"
        // stores "1.5". More than one dot can still remain, so parsePiconero decides whether the
        // amount is valid.
        OutlinedTextField(
            value = extAmountText.value,
            onValueChange = { value ->
                // Keep only digits and decimal separators, normalizing ',' to '.'
                val stripped = value.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.')
                extAmountText.value = stripped
            },
            label = { Text(bundle.depositAmountLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
        )
        Spacer(Modifier.height(8.dp))
        // Whitespace is trimmed on every edit, so a pasted hash with surrounding spaces is stored
        // without them.
        OutlinedTextField(
            value = txHashText.value,
            onValueChange = { txHashText.value = it.trim() },
            label = { Text(bundle.depositTxHashLabel) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // The button is disabled while processing, while the amount is empty, or while there is no
        // record, which blocks double submits, yet onClick still rechecks the record and amount.
        // The coroutine works on rec, the parsed amount and the hash as captured at click time,
        // not on later edits.
        Button(
            onClick = {
                val rec = record.value
                if (rec == null) {
                    errorMessage.value = bundle.depositNoVault
                    return@Button
                }
                val extAmountPiconero = parsePiconero(extAmountText.value)
                if (extAmountPiconero <= 0L) {
                    // Any parsed result of zero or below is rejected here, before extProcessing is
                    // set.
                    errorMessage.value = bundle.depositInvalidAmount
                    return@Button
                }
                val finalTxHash = txHashText.value.trim()
                extProcessing.value = true
                errorMessage.value = null
                successMessage.value = null
                scope.launch {
                    // This handler never sets extProcessing back to false, so ending the
                    // processing state and posting a result both happen through the states handed
                    // to submitDeposit.
                    submitDeposit(
                        finalTxHash, bundle, rec, extAmountPiconero,
                        extProcessing = extProcessing,
                        errorMessage = errorMessage,
                        record = record,
                        successMessage = successMessage,
                        extAmountText = extAmountText,
                        txHashText = txHashText,
                        balanceTick = balanceTick,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !extProcessing.value && extAmountText.value.isNotEmpty() && record.value != null,
        ) {
            Text(bundle.depositSubmitLabel)
        }
    }
}

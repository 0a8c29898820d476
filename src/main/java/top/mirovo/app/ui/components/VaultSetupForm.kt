/*
 * Shows an editable form for the settings of a vault and reports each edit to the caller as a
 * whole new VaultParameters object. VaultSetupForm copies the incoming parameters into sixteen
 * local state values and renders the fields. After each change it calls its local update function,
 * which rebuilds the full parameter set from all sixteen values. Each of the three durations
 * (term, lock and payout frequency) is entered through DurationInputRow, which lays out four
 * DurationField boxes for years, months, days and hours. Every visible string is picked by the
 * isRu flag.
 */
package top.mirovo.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import top.mirovo.security.VaultParameters

/**
 * The form's local state is the source of truth while it stays composed, and the caller learns of
 * edits only through onParametersChange. Each callback first writes the changed value into its own
 * state and then calls update, so the reported object carries the new value. If update ran before
 * the assignment, the caller would get the previous value for that field.
 */
@Composable
fun VaultSetupForm(
    parameters: VaultParameters,
    onParametersChange: (VaultParameters) -> Unit,
    isRu: Boolean = true
) {
    // remember has no keys here, so these values are read from parameters only on the first
    // composition. A new parameters object passed in later does not reset fields that are already
    // shown.
    var payoutAddress by remember { mutableStateOf(parameters.payoutAddress) }
    var mode by remember { mutableStateOf(parameters.mode) }
    var payoutType by remember { mutableStateOf(parameters.payoutType) }
    var payoutPercent by remember { mutableStateOf(parameters.payoutPercent) }

    // Each duration is held as four separate counts, and none of them is carried into the next
    // unit. So 30 hours stays 30 hours rather than becoming 1 day 6 hours.
    var termYears by remember { mutableStateOf(parameters.termYears) }
    var termMonths by remember { mutableStateOf(parameters.termMonths) }
    var termDays by remember { mutableStateOf(parameters.termDays) }
    var termHours by remember { mutableStateOf(parameters.termHours) }

    var lockYears by remember { mutableStateOf(parameters.lockYears) }
    var lockMonths by remember { mutableStateOf(parameters.lockMonths) }
    var lockDays by remember { mutableStateOf(parameters.lockDays) }
    var lockHours by remember { mutableStateOf(parameters.lockHours) }

    var payoutYears by remember { mutableStateOf(parameters.payoutYears) }
    var payoutMonths by remember { mutableStateOf(parameters.payoutMonths) }
    var payoutDays by remember { mutableStateOf(parameters.payoutDays) }
    var payoutHours by remember { mutableStateOf(parameters.payoutHours) }

    // Reports the current state of every field as a new parameter set
    fun update() {
        // Every call builds a new object from all sixteen state values, not just the one that
        // changed. This includes payoutPercent even while full payout is selected and its slider
        // is hidden.
        onParametersChange(
            VaultParameters(
                payoutAddress = payoutAddress,
                mode = mode,
                payoutType = payoutType,
                payoutPercent = payoutPercent,
                termYears = termYears,
                termMonths = termMonths,
                termDays = termDays,
                termHours = termHours,
                lockYears = lockYears,
                lockMonths = lockMonths,
                lockDays = lockDays,
                lockHours = lockHours,
                payoutYears = payoutYears,
                payoutMonths = payoutMonths,
                payoutDays = payoutDays,
                payoutHours = payoutHours
            )
        )
    }

    Card {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = if (isRu) "Параметры хранилища" else "Vault Parameters",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(16.dp))

            // The address is stored and reported exactly as typed on every keystroke. The field
            // itself checks no format; the required 5 or 7 prefix appears only in the hint text
            // below.
            OutlinedTextField(
                value = payoutAddress,
                onValueChange = {
                    payoutAddress = it
                    update()
                },
                label = {
                    androidx.compose.material3.Text(
                        text = if (isRu) "Адрес Monero (STAGENET)" else "Monero Address (STAGENET)"
                    )
                },
                placeholder = { androidx.compose.material3.Text("5... or 7...") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (isRu) {
                    "Ваш внешний Monero кошелёк СЕТИ STAGENET (адрес начинается с 5 или 7) для получения выплат"
                } else {
                    "Your external STAGENET Monero wallet (address starts with 5 or 7) for payouts"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(text = if (isRu) "Режим" else "Mode", fontWeight = FontWeight.Bold)
            // A chip is highlighted only when mode equals its value, 1 or 2. If any other mode
            // value comes in, neither chip is highlighted until one is tapped.
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = mode == 1,
                    onClick = {
                        mode = 1
                        update()
                    },
                    label = {
                        androidx.compose.material3.Text(
                            if (isRu) "Здоровый переключатель 2-го уровня" else "Dead man's switch Level 2"
                        )
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                FilterChip(
                    selected = mode == 2,
                    onClick = {
                        mode = 2
                        update()
                    },
                    label = {
                        androidx.compose.material3.Text(
                            if (isRu) "Управляемое хранилище 3-го уровня" else "Managed vault Level 3"
                        )
                    }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = if (isRu) "Тип выплат" else "Payout Type",
                fontWeight = FontWeight.Bold
            )
            // This works the same way as the mode chips: payoutType 1 means full payout and 2
            // means partial payout. Any other value leaves both chips unselected.
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = payoutType == 1,
                    onClick = {
                        payoutType = 1
                        update()
                    },
                    label = {
                        androidx.compose.material3.Text(
                            if (isRu) "Полная выплата" else "Full payout"
                        )
                    }
                )
                Spacer(modifier = Modifier.width(8.dp))
                FilterChip(
                    selected = payoutType == 2,
                    onClick = {
                        payoutType = 2
                        update()
                    },
                    label = {
                        androidx.compose.material3.Text(
                            if (isRu) "Частичная выплата" else "Partial payout"
                        )
                    }
                )
            }

            // The percent controls appear only for partial payout. Switching back to full payout
            // hides them, but the last chosen percent is kept in state and still reported.
            if (payoutType == 2) {
                Spacer(modifier = Modifier.height(8.dp))
                val payoutPercentText = if (isRu) "Процент выплат: " else "Payout percent: "
                Text(text = "$payoutPercentText$payoutPercent%")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The slider gives a float that toInt truncates, so a position of 42.9 is
                    // stored as 42. The label and the reported value then show 42%.
                    Slider(
                        value = payoutPercent.toFloat(),
                        onValueChange = {
                            payoutPercent = it.toInt()
                            update()
                        },
                        valueRange = 1f..100f,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        text = "$payoutPercent%",
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
                Text(
                    text = if (isRu) "Остаток накапливается до конца срока" else "Remainder accumulates until term end",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = if (isRu) "Срок хранилища" else "Term (vault lifetime)",
                fontWeight = FontWeight.Bold
            )
            // The term is the only one of the three durations that feeds the total shown at the
            // bottom of the form.
            DurationInputRow(
                label = if (isRu) "Срок" else "Term",
                years = termYears,
                months = termMonths,
                days = termDays,
                hours = termHours,
                onYearsChange = {
                    termYears = it
                    update()
                },
                onMonthsChange = {
                    termMonths = it
                    update()
                },
                onDaysChange = {
                    termDays = it
                    update()
                },
                onHoursChange = {
                    termHours = it
                    update()
                },
                isRu = isRu
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = if (isRu) "Период блокировки (без выплат)" else "Lock Period (no claims)",
                fontWeight = FontWeight.Bold
            )
            // The lock period uses the same four-field input as the term, with its own four state
            // values. Nothing here compares it with the term.
            DurationInputRow(
                label = if (isRu) "Блокировка" else "Lock",
                years = lockYears,
                months = lockMonths,
                days = lockDays,
                hours = lockHours,
                onYearsChange = {
                    lockYears = it
                    update()
                },
                onMonthsChange = {
                    lockMonths = it
                    update()
                },
                onDaysChange = {
                    lockDays = it
                    update()
                },
                onHoursChange = {
                    lockHours = it
                    update()
                },
                isRu = isRu
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = if (isRu) "Частота выплат" else "Payout Frequency",
                fontWeight = FontWeight.Bold
            )
            // The payout interval is entered in the same four units and reported as entered, with
            // no conversion to a single count.
            DurationInputRow(
                label = if (isRu) "Частота" else "Frequency",
                years = payoutYears,
                months = payoutMonths,
                days = payoutDays,
                hours = payoutHours,
                onYearsChange = {
                    payoutYears = it
                    update()
                },
                onMonthsChange = {
                    payoutMonths = it
                    update()
                },
                onDaysChange = {
                    payoutDays = it
                    update()
                },
                onHoursChange = {
                    payoutHours = it
                    update()
                },
                isRu = isRu
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The term in hours, with a year of 365 days and a month of 30, as the vault counts it.
            val termSum = (termYears * 365L + termMonths * 30L + termDays) * 24 + termHours
            // The total splits the hour count into whole days and leftover hours. For example, 1
            // year, 2 months, 3 days and 5 hours gives (365 + 60 + 3) × 24 + 5 = 10277 hours. That
            // is shown as 10277 / 24 = 428 days and 10277 % 24 = 5 hours. Because termSum is a
            // Long, large year counts do not wrap around in this sum.
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
            ) {
                Text(
                    text = if (isRu) "Итого: ${termSum / 24} дн. ${termSum % 24} ч." else "Total: ${termSum / 24} d ${termSum % 24} h",
                    modifier = Modifier.padding(12.dp)
                )
            }
        }
    }
}

/**
 * This places four DurationField boxes in one row, in the order years, months, days, hours. Each
 * box passes its parsed value to the matching callback. The label argument is accepted but nothing
 * in this function displays it.
 */
@Composable
private fun DurationInputRow(
    @Suppress("UNUSED_PARAMETER") label: String,
    years: Int,
    months: Int,
    days: Int,
    hours: Int,
    onYearsChange: (Int) -> Unit,
    onMonthsChange: (Int) -> Unit,
    onDaysChange: (Int) -> Unit,
    onHoursChange: (Int) -> Unit,
    isRu: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DurationField(
            value = years,
            onValueChange = onYearsChange,
            unit = if (isRu) "лет" else "years"
        )
        DurationField(
            value = months,
            onValueChange = onMonthsChange,
            unit = if (isRu) "мес" else "mo"
        )
        DurationField(
            value = days,
            onValueChange = onDaysChange,
            unit = if (isRu) "дн" else "days"
        )
        DurationField(
            value = hours,
            onValueChange = onHoursChange,
            unit = if (isRu) "час" else "hrs"
        )
    }
}

/**
 * A narrow, centred text box for one unit, with the unit name shown under it. It shows value as
 * plain decimal text.
 */
@Composable
private fun DurationField(value: Int, onValueChange: (Int) -> Unit, unit: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Any text that does not parse as an Int becomes 0 before it reaches the callback. That
        // covers an emptied field, letters, a lone minus sign, or a number too large for an Int
        // such as 99999999999. Because the box redraws from the stored value, clearing it shows 0
        // again. A leading minus followed by digits parses, so negative counts can pass through.
        OutlinedTextField(
            value = value.toString(),
            onValueChange = { onValueChange(it.toIntOrNull() ?: 0) },
            modifier = Modifier.width(72.dp),
            singleLine = true,
            textStyle = TextStyle(textAlign = TextAlign.Center)
        )
        Text(
            text = unit,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

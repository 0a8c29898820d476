/*
 * Shows a PIN entry pad whose ten digit keys appear in shuffled order, keeps the typed PIN in
 * local Compose state and reports it through callbacks. A row of dots shows how many digits have
 * been entered. A 4x3 grid maps cell indices onto the shuffled digits plus a backspace key. Each
 * digit tap adds a digit and calls onPinChanged; when the length reaches pinLength, the pad passes
 * the PIN to onPinComplete and clears it.
 */
package top.mirovo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RandomizedPinPad(
    pinLength: Int = 6,
    onPinComplete: (String) -> Unit,
    onPinChanged: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The shuffle runs once when the pad enters composition and is remembered, so keys keep their
    // positions across recompositions while typing. A new order appears only when the composable
    // leaves composition and is added again.
    val digits = remember { (0..9).shuffled().map { it.toString() } }
    var pin by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf(0f) }
    val haptic = LocalHapticFeedback.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // PIN dots
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each entered digit fills one dot: with pin "12" and pinLength 6, dots 0 and 1 use
            // the primary colour and dots 2 to 5 use the outline colour.
            repeat(pinLength) { index ->
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            if (index < pin.length) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline,
                            CircleShape
                        )
                )
            }
        }

        Spacer(Modifier.height(48.dp))

        // Randomized numpad
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            repeat(4) { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    repeat(3) { col ->
                        val index = row * 3 + col
                        // The 12 cells are numbered row * 3 + col. Indices 0 to 8 take
                        // digits[0..8], and index 10 (row 3, col 1) takes digits[9], so the last
                        // digit sits in the middle of the bottom row. Indices 9 and 11 get an
                        // empty string and fall through to the branches below.
                        val digit = when {
                            index < 9 -> digits[index]
                            index == 10 -> digits[9]
                            else -> ""
                        }

                        if (digit.isNotEmpty()) {
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .background(
                                        MaterialTheme.colorScheme.surfaceVariant,
                                        CircleShape
                                    )
                                    .clickable {
                                        // Taps are ignored once the PIN is full, so if pinLength
                                        // is 0 or negative, no digit key does anything.
                                        if (pin.length < pinLength) {
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            pin += digit
                                            onPinChanged(pin)
                                            // With pinLength 6, the sixth tap first reports the
                                            // six-digit PIN through onPinChanged, then through
                                            // onPinComplete, and then clears pin. The reset itself
                                            // is not reported through onPinChanged.
                                            if (pin.length == pinLength) {
                                                onPinComplete(pin)
                                                pin = ""
                                            }
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = digit,
                                    fontSize = 25.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        } else if (row == 3 && col == 2) {
                            // Backspace
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clickable {
                                        // Cell 11 is the backspace key. On an empty PIN it does
                                        // nothing; otherwise it drops the last digit and reports
                                        // the shorter PIN.
                                        if (pin.isNotEmpty()) {
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                            pin = pin.dropLast(1)
                                            onPinChanged(pin)
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.Backspace,
                                    contentDescription = "Backspace",
                                    modifier = Modifier.size(32.dp)
                                )
                            }
                        } else {
                            // Cell 9 gets a blank spacer of the same 72dp size, so the bottom
                            // row's middle and right keys line up under the columns above.
                            Spacer(Modifier.size(72.dp))
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = "Randomized layout protects against keylogging",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

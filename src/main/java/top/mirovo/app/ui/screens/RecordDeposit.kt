/*
 * Records an external deposit against a vault record and reports the outcome through the caller's
 * Compose state holders. When a hash is given, it is verified on the IO dispatcher first, and a
 * failed check leaves the record untouched. Otherwise a new total is computed off the main thread
 * and the record state is replaced. The input fields are then cleared and the balance counter is
 * bumped. Exceptions end up in errorMessage, and extProcessing is reset to false in finally
 * whichever way the function exits.
 */
package top.mirovo.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.PvLog
import top.mirovo.security.db.entity.VaultRecordEntity

/**
 * Записывает внешнее пополнение на локальную запись.
 * Если указан hash, транзакция сначала проверяется; при неудачной проверке запись не меняется.
 */
internal suspend fun submitDeposit(
    hash: String,
    s: Strings.Bundle,
    rec: VaultRecordEntity,
    piconero: Long,
    extProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    record: MutableState<VaultRecordEntity?>,
    successMessage: MutableState<String?>,
    extAmountText: MutableState<String>,
    txHashText: MutableState<String>,
    balanceTick: MutableState<Int>,
) {
    try {
        // An empty hash skips verification, so the deposit is recorded without a check.
        if (hash.isNotEmpty()) {
            val verified = withContext(Dispatchers.IO) { verifyExternalDeposit(hash) }
            if (!verified) {
                extProcessing.value = false
                errorMessage.value = s.depositVerifyFail
                return
            }
        }
        val newTd = withContext(Dispatchers.IO) { computeNewTd(rec, piconero, hash) }
        // copy keeps every other field and replaces only totalDeposited; the new object also
        // notifies observers of the record state.
        record.value = rec.copy(totalDeposited = newTd)
        PvLog.log("DEPOSIT", "внешнее пополнение записано: +$piconero piconero" +
            (if (hash.isNotEmpty()) ", tx=${hash.take(12)}…" else " (без hash)") +
            ", td=$newTd piconero")
        // The first %s receives the deposited amount and the second receives the new total, in
        // that order.
        successMessage.value = s.depositRecordedOk
            .replaceFirst("%s", pnrToXmr(piconero))
            .replaceFirst("%s", pnrToXmr(newTd))
        extAmountText.value = ""
        txHashText.value = ""
        // The counter is incremented so that anything reading balanceTick sees a changed value and
        // refreshes.
        balanceTick.value++
    } catch (e: Exception) {
        PvLog.log("DEPOSIT", "record: ${e.message ?: "?"}")
        errorMessage.value = e.message
    } finally {
        extProcessing.value = false
    }
}

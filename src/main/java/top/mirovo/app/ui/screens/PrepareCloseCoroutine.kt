/*
 * Builds the close-confirmation plan for the record the model loaded earlier, so the heirs load
 * must run first. It rejects a missing database or an already closed record, then derives vault
 * access and stores the keys in the caller's Ref holders. Next it checks for fresh funds above the
 * scan floor and asks HeirPayoutService for a payout plan. On success it fills the confirm dialog
 * and saves a report, and on failure it saves a failed report.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.heir.HeirPayoutService

/**
 * Готовит план закрытия загруженного vault-record: отклоняет уже закрытые,
 * деривит spend/view-keys, берёт scan-floor, проверяет свежие средства
 * и выставляет план выплат в состояние. Результат сохраняется в отчёт.
 */
internal class PrepareCloseCoroutine(
    private val model: HeirsViewModel,
    private val spendKey: Ref.ObjectRef<ByteArray?>,
    private val viewKey: Ref.ObjectRef<ByteArray?>,
) {

    suspend fun execute() {
        val db = SecureDatabase.getInstance()
        val record = model.loadedRecord
        if (db == null || record == null) {
            model._state.value = model._state.value.copy(isProcessing = false, errorMessage = "Database not open")
            return
        }
        if (record.isClosed) {
            model._state.value = model._state.value.copy(
                isProcessing = false,
                errorMessage = model.vmStrings().heirsErrAlreadyClosed,
            )
            return
        }
        val access = model.deriveVaultAccess() ?: return
        // The spend and view keys go into the Ref holders owned by the caller, so the caller can
        // still reach them after execute returns.
        spendKey.element = access.first
        viewKey.element = access.second

        // Нижняя граница сканирования для конверта этого vault.
        val floor = VaultMetaPrefs.scanFloor(
            model.getApplication<Application>(), record.commitment, record.moneroPubHeight, null,
        )

        // Свежая проверка средств; при ошибке проверка пропускается.
        val st = try {
            // If this throws, st becomes null, and that null is still passed to hasFreshFunds and
            // closePlan below.
            HeirPayoutService.fundsStatusFresh(access.first, access.second, access.third, floor)
        } catch (e0: Exception) {
            PvLog.log("HEIRS", "b243 fresh-check: ${e0.message ?: "?"} — чек пропущен")
            null
        }
        // When fresh funds are reported, no plan is built and no report is saved.
        if (model.hasFreshFunds(st)) {
            // На vault есть свежие средства — закрытие блокируется.
            model._state.value = model._state.value.copy(
                isProcessing = false, showFreshFundsWait = true,
            )
            return
        }

        val shares = model.closeSharesOf()
        val plan = HeirPayoutService.closePlan(access.first, access.second, access.third, shares, floor, st)
        if (!plan.ok) {
            model.saveReport("close_plan", ok = false, message = plan.error ?: "close plan failed")
            model._state.value = model._state.value.copy(
                errorMessage = model.netAware(plan.error), isProcessing = false,
            )
            return
        }
        val vs = model.vmStrings()
        val lines = plan.participants.map { p ->
            val xmr = p.amountPiconero / 1_000_000_000_000.0
            val who = if (p.isCreator) vs.heirsCreator else p.name
            "$who (${p.address.take(10)}…): %.8f XMR".format(xmr)
        }
        model._state.value = model._state.value.copy(
            showCloseConfirm = true,
            closePlanRows = lines,
            closePlanTotal = "%.8f XMR".format(plan.base / 1_000_000_000_000.0),
            closePlanNote = if (plan.zeroBalance) vs.closePlanZeroNote
                else if (plan.lockedIncluded > 0) vs.closePlanLockedNote else null,
            isProcessing = false,
        )
        // The saved report repeats the plan rows and adds a total line. That total uses the same
        // plan.base value as the dialog total.
        val total = "\n" + vs.closePlanTotal + ": " +
            "%.8f XMR".format(plan.base / 1_000_000_000_000.0)
        model.saveReport("close_plan", ok = true, message = lines.joinToString("\n") + total)
    }
}

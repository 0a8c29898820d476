/*
 * Builds the rescue screen state from the first open vault record, stopping early with a
 * locked-session error, a missing-database error, or hasVault = false when nothing is open. It
 * keeps the record in loadedRecord and classifies it from vaultMode, payoutType, chainVersion and
 * payoutInterval. It counts heirs and formats the balance, then replaces the whole state at once;
 * for an expired, still-open mode1 payout vault it then starts k2Precheck, which updates that same
 * state.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import top.mirovo.app.ui.screens.RescueViewModel.RescueState
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.monero.VaultBalanceScanner
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.session.SessionManager

/** 载入首个未平仓金库，构建 RescueState。 */
internal suspend fun RescueViewModel.loadRescueState() {
        if (!SessionManager.isUnlocked()) {
            _state.value = RescueState(isLoading = false, errorMessage = vmStrings().sessionLockedTitle)
            return
        }
        val db = SecureDatabase.getInstance()
        if (db == null) {
            _state.value = RescueState(isLoading = false, errorMessage = "DB not open")
            return
        }

        val records = db.vaultRecordDao().getAllOpen()
        if (records.isEmpty()) {
            _state.value = RescueState(isLoading = false, hasVault = false)
            return
        }

        // Only the first open record is used; any others are ignored here.
        val record = records.first()
        loadedRecord = record

        val canPayout = record.vaultMode == 2 || (record.vaultMode == 0 && record.payoutType == 2)
        val isMode2Payout = record.vaultMode == 2 && record.chainVersion == 15
        val isMode1Payout = record.vaultMode == 1 && record.chainVersion == 15 && record.payoutInterval <= 0
        val now = System.currentTimeMillis() / 1000
        // A termEnd of 0 or less means termExpired stays false whatever the current time.
        val termExpired = record.termEnd > 0 && now >= record.termEnd

        // A failed heir lookup counts as zero heirs instead of aborting the load.
        val heirCount = try {
            db.heirDao().getByCommitment(record.commitment).size
        } catch (_: Exception) { 0 }

        var balanceXmr: String? = null
        try {
            // The stored total takes priority; a chain scan runs only when none is stored and a
            // publication height is known. For example, 1234500000000 piconero shows as "1.2345".
            val freshBalance = db.moneroBalanceDao().get()?.totalReceived
            if (freshBalance != null) {
                val xmr = freshBalance / 1_000_000_000_000.0
                balanceXmr = String.format("%.4f", xmr)
            } else if (record.moneroPubHeight > 0L) {
                val balance = VaultBalanceScanner.scan(getApplication<Application>(), record.moneroPubHeight)
                if (balance != null) {
                    balanceXmr = String.format("%.4f", balance.totalPiconero / 1_000_000_000_000.0)
                }
            }
        } catch (e: Exception) {
            // Failures while reading or scanning are only logged, so the balance falls back to
            // "---".
            PvLog.log("OWNER-CLOSE", "balance: ${e.message ?: "?"}")
        }

        // owner-close 显示的地址走 ownerAddressAtUse。
        val ownerAddressDisplay = PasRuntimeMigrator
            .ownerAddressAtUse(getApplication<Application>(), record).address

        // Each field not set here returns to its RescueState default, so k2 fields from an earlier
        // precheck are cleared before k2Precheck may run again.
        _state.value = RescueState(
            isLoading = false,
            hasVault = true,
            isMode2 = canPayout,
            isF2Hard = isMode2Payout,
            termEnded = termExpired,
            isClosed = record.isClosed,
            heirsCount = heirCount,
            payoutAddress = ownerAddressDisplay,
            vaultBalance = balanceXmr ?: "---",
            isK2Close = isMode1Payout
        )

        // 到期且未平仓的 mode1 金库载入即自动预校验。
        if (isMode1Payout && termExpired && !record.isClosed) {
            k2Precheck()
        }
}

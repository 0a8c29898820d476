/*
 * Fetches the vault balance for the heirs screen. It derives the vault access keys and passes the
 * spend and view keys back through the two Ref holders. It takes the scan start height from
 * VaultMetaPrefs and asks HeirPayoutService for the balance. Every exit path clears balanceLoading
 * in _state, and a failed fetch also sets an error and clears the balance text.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.heir.HeirPayoutService

internal suspend fun HeirsViewModel.checkBalanceBody(vaultKey: Ref.ObjectRef<ByteArray?>, viewKey: Ref.ObjectRef<ByteArray?>) {
    val access = deriveVaultAccess()
    if (access == null) {
        _state.value = _state.value.copy(balanceLoading = false)
        return
    }
    // Both keys go back through vaultKey/viewKey so the caller can reach the same array after this
    // returns.
    vaultKey.element = access.first
    viewKey.element = access.second
    val (vaultSpendKey, vaultViewKey, vaultAddress) = access

    // Баланс и его разблокированная часть (piconero), сканирование начинается с сохранённой нижней границы.
    val app = getApplication<Application>()
    // With no loaded record, scanFloor receives an empty commitment and known height 0.
    val commitment = loadedRecord?.commitment ?: ""
    val knownHeight = loadedRecord?.moneroPubHeight ?: 0L
    val walletScanHeight = VaultMetaPrefs.scanFloor(app, commitment, knownHeight, null)
    val result = HeirPayoutService.fetchBalance(
        spendKey = vaultSpendKey,
        viewKey = vaultViewKey,
        vaultAddress = vaultAddress,
        scanFrom = walletScanHeight,
    )
    if (result == null) {
        _state.value = _state.value.copy(
            errorMessage = vmStrings().heirsErrBalanceUnavailable,
            vaultBalanceText = null,
            balanceLoading = false,
        )
        return
    }

    val (balance, unlockedPiconero) = result
    // Balance is in piconero, and dividing by 1e12 gives XMR. For example, 1234567890000 becomes
    // "1.2346 XMR". The format uses the default locale, so the decimal separator can differ.
    val xmrStr = String.format("%.4f XMR", balance.toDouble() / 1e12)

    _state.value = _state.value.copy(
        vaultBalanceText = xmrStr,
        vaultUnlocked = unlockedPiconero,
        vaultAddress = vaultAddress,
        balanceLoading = false,
    )
}

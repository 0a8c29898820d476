/*
 * Scans the vault balance from the model's restored public height, using its application context.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.monero.VaultBalanceScanner

internal suspend fun closedBalance(model: SetupViewModel): VaultBalanceScanner.VaultBalance? =
    VaultBalanceScanner.scan(
        model.getApplication(),
        model.restoredPubHeight,
    )

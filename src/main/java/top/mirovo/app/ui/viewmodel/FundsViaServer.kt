/*
 * Hands both keys to the model's server-based funds check and returns its status.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.monero.MoneroConfigPublisher

internal fun fundsViaServer(
    model: SetupViewModel,
    vaultKey: ByteArray,
    viewKey: ByteArray,
): MoneroConfigPublisher.FundsStatus =
    model.fetchFundsViaServer(vaultKey, viewKey)

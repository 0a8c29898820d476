/*
 * Passes a funds status lookup for one transaction id to the setup model.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.monero.MoneroConfigPublisher

private suspend fun fundsByTxid(model: SetupViewModel, txid: String): MoneroConfigPublisher.FundsStatus =
    model.fetchFundsByTxid(txid)

/*
 * Returns the vault's full funds status through fundsStatusCached with the flag false. This is the
 * same lookup FetchBalance makes, but it exposes every field instead of two sums.
 */
package top.mirovo.security.heir

import top.mirovo.security.monero.MoneroConfigPublisher

internal class HeirPayoutServiceFundsStatusFresh(
    private val spendKey: ByteArray,
    private val viewKey: ByteArray,
    private val scanFrom: Long,
    private val vaultAddress: String,
) {
    /**
     * Возвращает статус средств vault.
     */
    operator fun invoke(): MoneroConfigPublisher.FundsStatus {
        return HeirPayoutService.fundsStatusCached(spendKey, viewKey, scanFrom, vaultAddress, false)
    }
}

package top.mirovo.app.ui.viewmodel

import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.heir.HeirSessionStore
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Забрать конверт выплаты выбранной сессии и собрать данные для его проверки.
 *
 * Конверт читается по txid публикации ([HeirPayoutService.fetchEnvelopeByTxid]);
 * нет конверта — null.
 */
internal suspend fun HeirVaultViewModel.claimVerify(
    session: HeirSessionStore.HeirSession,
    seed32: ByteArray
): HeirPayoutService.PayoutVerify? {
    val env = HeirPayoutService.fetchEnvelopeByTxid(session.pubTxid) ?: return null
    val k2 = PvKeySchemeV2.configK2(seed32, ByteArray(0))
    val canonK2 = MoneroConfigPublisher.canonicalK2(k2)
    k2.fill(0)
    // PayoutVerify gets its own copies of seed32 and canonK2, so wiping canonK2 on the next line,
    // or the caller wiping seed32, does not clear the verify object's data.
    val verify = HeirPayoutService.PayoutVerify(env, seed32.copyOf(), canonK2.copyOf(), 1)
    canonK2.fill(0)
    return verify
}

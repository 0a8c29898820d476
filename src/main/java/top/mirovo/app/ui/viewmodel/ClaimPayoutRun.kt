/*
 * Performs the owner's payout from a vault. It derives the vault spend key, view key and address
 * from the session's K1 and K2, and builds a verification object from the published envelope. It
 * then hands everything to HeirPayoutService. ClaimRunResult carries the service outcome back to
 * ClaimViewModel together with the owner address used.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.PayoutCalculator

/** Outcome of a blind close or chain claim, as ClaimViewModel reads it. */
internal class ClaimRunResult(val success: Boolean, val txHash: String?, val destinationAddress: String,
                              val statusMessage: String, val totalPiconero: Long)

/**
 * Blind close ([close]: the whole balance to the owner's payout address, HeirPayoutService.closeVault)
 * or chain claim (the claimable amount, executePayments). Recipients are checked against the
 * published envelope (fail-closed when it cannot be fetched); keys are wiped in finally.
 */
internal suspend fun ClaimViewModel.runVaultPayout(close: Boolean): ClaimRunResult {
    val app = getApplication<Application>()
    val db = SecureDatabase.getInstance() ?: error("Database not open")
    val rec = db.vaultRecordDao().getByCommitment(_state.value.commitment) ?: error("Vault record not found")
    val owner = PasRuntimeMigrator.ownerAddressAtUse(app, rec).address
    /**
     * Fails before any key is read when no payout address resolves.
     */
    check(owner.isNotBlank()) { "Адрес выплат (A) не задан" }
    val (k1, k2) = KeyRetriever(app).retrieveEncryptedKeys() ?: error("Сессия не содержит ключей (K1+K2)")
    /**
     * Output buffers for the native calls; buf receives the address text, whose length the native
     * call returns.
     */
    val seed = ByteArray(32); val sk = ByteArray(32); val vk = ByteArray(32); val buf = ByteArray(100)
    /**
     * Computed before try, yet also wiped in finally with the other secrets.
     */
    val canonSeed = MoneroConfigPublisher.canonicalSeed32(k1)
    val cfgK2 = PvKeySchemeV2.configK2(k1, k2)
    val canonK2 = MoneroConfigPublisher.canonicalK2(cfgK2)
    try {
        PvKeySchemeV2.vaultKey(k1, k2, seed)
        NativeBridge.pvMoneroDeriveSpendKey(seed, sk)
        NativeBridge.pvMoneroDeriveViewKey(seed, vk)
        val n = NativeBridge.pvMoneroAddressFromKeys(sk, vk, buf)
        check(n > 0) { "Не удалось вывести адрес хранилища" }
        val addr = String(buf, 0, n, Charsets.UTF_8)
        // With no publication txid there is nothing to verify against, so verify is null. With a
        // txid, a failed envelope fetch throws the localized message and no transfer is attempted.
        val verify = if (rec.moneroPubTxid.isBlank()) null else HeirPayoutService.PayoutVerify(
            HeirPayoutService.fetchEnvelopeByTxid(rec.moneroPubTxid)
                ?: error(Strings.forLang(LocaleProvider.getLang()).secGateNoChainCfg), canonSeed, canonK2, 0)
        // The scan starts from a floor that VaultMetaPrefs gives for this vault and its
        // publication height.
        val scanFrom = VaultMetaPrefs.scanFloor(app, rec.commitment, rec.moneroPubHeight, null)
        val r = if (close) {
            // 10_000 basis points send the whole balance to the owner.
            HeirPayoutService.closeVault(app, sk, vk, addr, listOf(PayoutCalculator.ParticipantShare("owner", owner, 10_000, true)), scanFrom, verify)
        } else {
            // The amount is recalculated at the current time rather than taken from the screen
            // state, and it must be above zero.
            val amount = PayoutCalculator.calculateClaim(PayoutCalculator.ScheduleInput(rec.payoutType, rec.payoutPercent,
                rec.totalDeposited, rec.totalClaimed, rec.termEnd, rec.nextPayout, rec.payoutInterval, System.currentTimeMillis() / 1000)).amount
            check(amount > 0L) { "Нет средств к выплате" }
            HeirPayoutService.executePayments(app, sk, vk, addr, listOf(PayoutCalculator.Participant("owner", owner, 10_000, amount, true)), scanFrom, verify)
        }
        // statusMessage prefers the error, then the note, then an empty string.
        return ClaimRunResult(r.success, r.txHash, owner, r.errorMessage ?: r.note ?: "", r.totalPiconero)
    } finally {
        listOf(k1, k2, seed, sk, vk, buf, canonSeed, cfgK2, canonK2).forEach { MemoryGuard.zeroize(it) }
    }
}

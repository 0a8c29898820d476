/*
 * Looks up the vault record for the commitment held in the view model state. It rebuilds the
 * vault's Monero keys and address from the session's encrypted key pair, then hands them with the
 * participant list to HeirPayoutService. On success it advances the record's claimed total and
 * next payout time, writes a history row and publishes a success state. Every failure ends in an
 * error state with isProcessing cleared. The state must already hold the commitment and
 * participants before execute is called.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application

import kotlin.text.Charsets

import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher

internal class F2ClaimExecution(
    private val db: SecureDatabase,
    private val model: ClaimViewModel,
) {
    /**
     * Runs the batch payout for the current commitment; any thrown failure, including the checks
     * below, lands in the catch and clears isProcessing.
     */
    suspend fun execute() {
            try {
                // Reads the commitment from the current state snapshot; a missing record aborts
                // before any key material is loaded.
                val record: VaultRecordEntity = db.vaultRecordDao().getByCommitment(model._state.value.commitment)
                    ?: throw IllegalStateException("Vault record not found")
                val participants = model._state.value.f2Participants
                check(participants.isNotEmpty()) { "Нет участников выплаты (Ф2)" }

                val keyRetriever = KeyRetriever(model.getApplication<Application>())
                val encKeys = keyRetriever.retrieveEncryptedKeys()
                    ?: throw IllegalStateException("Сессия не содержит ключей (K1+K2)")

                val (encK1, encK2) = encKeys
                // vaultKey is filled in place from the two encrypted keys and lives only until the
                // spend and view keys are derived from it.
                val vaultKey = ByteArray(32)
                PvKeySchemeV2.vaultKey(encK1, encK2, vaultKey)

                val walletSeed = MoneroConfigPublisher.canonicalSeed32(encK1)
                val k2 = MoneroConfigPublisher.canonicalK2(PvKeySchemeV2.configK2(encK1, encK2))

                val spendKey = ByteArray(32)
                // The native calls write into the caller's 32-byte buffers rather than returning
                // new arrays.
                NativeBridge.pvMoneroDeriveSpendKey(vaultKey, spendKey)
                val viewKey = ByteArray(32)
                NativeBridge.pvMoneroDeriveViewKey(vaultKey, viewKey)

                val addrBuf = ByteArray(100)
                // addrLen is the count of bytes written into the 100-byte buffer; zero or less
                // means derivation failed, and only that prefix is decoded.
                val addrLen = NativeBridge.pvMoneroAddressFromKeys(spendKey, viewKey, addrBuf)
                check(addrLen > 0) { "Не удалось вывести адрес хранилища" }
                val vaultAddress = String(addrBuf, 0, addrLen, Charsets.UTF_8)

                MemoryGuard.zeroize(vaultKey)

                // scanFloor gives the block height the payout scan starts from, based on the
                // commitment and the record's moneroPubHeight.
                val scanFrom = VaultMetaPrefs.scanFloor(
                    model.getApplication<Application>(),
                    record.commitment,
                    record.moneroPubHeight,
                    null
                )

                // Recipient verification is only possible when the config was published on chain
                val payoutVerify = if (record.moneroPubTxid.isNotBlank()) {
                    // The localized message is resolved first so that a missing envelope throws
                    // with it; if the lookup fails, the fixed text is used.
                    val noChain = try {
                        Strings.forLang(LocaleProvider.getLang()).secGateNoChainCfg
                    } catch (_: Exception) {
                        "Конфигурация БЧ недоступна для проверки получателей (PVV)"
                    }
                    val envelope = HeirPayoutService.fetchEnvelopeByTxid(record.moneroPubTxid)
                        ?: throw IllegalStateException(noChain)
                    // The last argument is 1 for vault modes 2 and 3 and 0 otherwise, so vaultMode
                    // 3 passes 1.
                    HeirPayoutService.PayoutVerify(
                        envelope,
                        walletSeed,
                        k2,
                        if (record.vaultMode == 2 || record.vaultMode == 3) 1 else 0,
                    )
                } else null

                val result = HeirPayoutService.executePayments(
                    model.getApplication<Application>(), spendKey, viewKey, vaultAddress, participants, scanFrom, payoutVerify
                )

                // Secrets are wiped only after executePayments returns, because it still reads
                // spendKey and viewKey.
                encK1.fill(0); encK2.fill(0)
                walletSeed.fill(0); k2.fill(0)
                MemoryGuard.zeroize(spendKey)
                MemoryGuard.zeroize(viewKey)

                // A failed payout leaves the record and history untouched; netAware may rewrite
                // the error, and a null result falls back to the default text.
                if (!result.success) {
                    model._state.value = model._state.value.copy(
                        isProcessing = false,
                        errorMessage = model.netAware(result.errorMessage) ?: "Batch claim failed"
                    )
                    return
                }

                // Advances the schedule by one interval: nextPayout 1000 with payoutInterval 300
                // becomes 1300, and the paid amount is added to totalClaimed.
                val updated = record.copy(
                    totalClaimed = record.totalClaimed + result.totalPiconero,
                    nextPayout = record.nextPayout + record.payoutInterval
                )
                db.vaultRecordDao().upsert(updated)
                // The payout is stored as type 2 and marked confirmed at once with block height 0;
                // a null hash is stored as an empty string.
                db.txHistoryDao().insert(
                    TxHistoryEntity(
                        commitment = record.commitment,
                        txHash = result.txHash ?: "",
                        txType = 2,
                        amount = result.totalPiconero,
                        timestamp = System.currentTimeMillis(),
                        status = TxHistoryEntity.STATUS_CONFIRMED,
                        blockHeight = 0L,
                        error = null
                    )
                )

                // The log keeps only the first 12 characters of the transaction hash.
                PvLog.log("CLAIM", "Ф2 batch-выплата: ${result.totalPiconero} piconero, участников=${participants.size}, tx=${result.txHash?.take(12)}...")
                val successMsg = try { Strings.forLang(LocaleProvider.getLang()).claimSuccess } catch (_: Exception) { "Claim successful" }
                // The amount is shown in XMR at 1e12 piconero per XMR, so 1500000000000 becomes
                // 1.5000 XMR.
                model._state.value = model._state.value.copy(
                    isProcessing = false,
                    successMessage = successMsg,
                    txHash = result.txHash,
                    claimAmountReceived = result.totalPiconero.let { "%.4f XMR".format(it / 1e12) }
                )
                // Runs last, after the success state is set, so the reload sees the upserted
                // record.
                model.loadAndPreview()
            } catch (e: Exception) {
                model._state.value = model._state.value.copy(
                    isProcessing = false,
                    errorMessage = "Ф2 claim: ${e.message}"
                )
            }
    }
}

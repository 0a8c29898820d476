/*
 * Closes the owner's vault. It first checks that the database, the loaded record and the owner
 * address are present, then rebuilds the wallet spend and view keys from the session's stored
 * K1/K2 and derives the vault address from them. If a config envelope txid is recorded, it tries
 * to open that envelope with the session's canonical seed and K2, which enables recipient checks
 * during payout. A periodic vault first tries a residue drain, and any drain transaction ends the
 * run. Otherwise the whole balance goes to the owner address through closeVault, and then the
 * record is marked closed, history rows are written and the stored keys are cleared.
 */
package top.mirovo.app.ui.screens

import android.app.Application

import kotlin.Pair
import kotlin.jvm.internal.Ref

import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.K2CloseEngine
import top.mirovo.security.payout.PayoutCalculator

/**
 * Закрытие хранилища владельцем: ключи кошелька из K1/K2, сверка конверта
 * конфигурации (если он опубликован), дренаж периодов либо выплата всего
 * остатка на адрес владельца, затем запись закрыта и ключи стёрты.
 */
internal class ExecuteCloseCoroutine(
    private val vm: RescueViewModel,
    private val spendKeyHolder: Ref.ObjectRef<ByteArray?>,
    private val viewKeyHolder: Ref.ObjectRef<ByteArray?>,
    private val snap: RescueViewModel.RescueState,
) {
    suspend fun run() {
    val db = SecureDatabase.getInstance()
    val record = vm.loadedRecord
    // Every early exit writes isProcessing = false with an error through a copy of the current
    // state, so all other state fields are kept.
    if (db == null || record == null) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = "Database not open")
        return
    }
    // An already closed record stops the run before any key is read, so a repeated close never
    // reaches a payout.
    if (record.isClosed) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = vm.vmStrings().ownerCloseAlreadyClosed)
        return
    }
    val ownerUse = PasRuntimeMigrator.ownerAddressAtUse(vm.getApplication<Application>(), record)
    // A blank owner address aborts the run before K1/K2 are retrieved.
    if (ownerUse.address.isBlank()) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = vm.vmStrings().ownerCloseErrNoAddress)
        return
    }
    val keyRetriever = KeyRetriever(vm.getApplication<Application>())
    // The elvis branch returns from run itself, not just from the inner lambda.
    val (k1Guard, k2Guard) = keyRetriever.retrieveEncryptedKeys()
        ?: run {
            vm._state.value = vm._state.value.copy(
                isProcessing = false,
                errorMessage = "Session has no keys (K1+K2)"
            )
            return
        }
    // K1/K2 → K0 → ключи кошелька; исходный материал затирается сразу после вывода.
    val k0 = ByteArray(32)
    PvKeySchemeV2.vaultKey(k1Guard, k2Guard, k0)
    // K1 and K2 are only needed to produce K0, so they are wiped right after it is derived.
    k1Guard.fill(0); k2Guard.fill(0)
    var spendKey = ByteArray(32)
    // Both wallet keys come from the same K0, so K0 is zeroized only after the second derivation.
    NativeBridge.pvMoneroDeriveSpendKey(k0, spendKey)
    var viewKey = ByteArray(32)
    NativeBridge.pvMoneroDeriveViewKey(k0, viewKey)
    MemoryGuard.zeroize(k0)
    // The caller's holders get the very arrays used below, and run never zeroes spendKey or
    // viewKey itself.
    spendKeyHolder.element = spendKey
    viewKeyHolder.element = viewKey

    val addrBuf = ByteArray(100)
    // The native call writes the address into the 100-byte buffer and returns its length. A result
    // of zero or less counts as failure, otherwise that many bytes are decoded as UTF-8.
    val addrLen = NativeBridge.pvMoneroAddressFromKeys(spendKey, viewKey, addrBuf)
    if (addrLen <= 0) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = "Не удалось вывести адрес хранилища")
        return
    }
    val vaultSubaddress = String(addrBuf, 0, addrLen, Charsets.UTF_8)

    // Сверка получателей возможна, только если опубликованный конверт
    // открывается каноническими ключами текущей сессии.
    var refreshedConfig: HeirPayoutService.PayoutVerify? = null
    // With a blank txid no verification is set up, and closeVault gets verify = null.
    if (record.moneroPubTxid.isNotBlank()) {
        val cfgKeys = KeyRetriever(vm.getApplication<Application>()).retrieveEncryptedKeys()
            ?: throw IllegalStateException(vm.vmStrings().secGateNoChainCfg)
        val seed32 = MoneroConfigPublisher.canonicalSeed32(cfgKeys.first)
        val k2 = MoneroConfigPublisher.canonicalK2(PvKeySchemeV2.configK2(cfgKeys.first, cfgKeys.second))
        val envelope = HeirPayoutService.fetchEnvelopeByTxid(record.moneroPubTxid)
            ?: throw IllegalStateException(vm.vmStrings().secGateNoChainCfg)
        val plainBuf = ByteArray(8192)
        val opened = try {
            // The native call gets copies of seed32 and k2. A positive return means the envelope
            // opened, and any Throwable counts as not opened. The plaintext is wiped in every case
            // and is never read here.
            NativeBridge.pvMcfgEnvelopeDecryptRaw(envelope, seed32.copyOf(), k2.copyOf(), plainBuf) > 0
        } catch (e: Throwable) {
            false
        } finally {
            plainBuf.fill(0)
        }
        if (opened) {
            PvLog.log(
                "CLOSE",
                "b280 verify: конверт БЧ открыт канонами сессии — V2-сверка получателей активна"
            )
            // PayoutVerify gets fresh copies because seed32 and k2 are wiped just below. Those
            // copies are wiped later, in the finally around closeVault.
            refreshedConfig = HeirPayoutService.PayoutVerify(envelope, seed32.copyOf(), k2.copyOf(), 0)
        } else {
            PvLog.log(
                "CLOSE",
                "b280 verify-degrade: конверт БЧ не открыт канонами сессии (публикация до b162/чужая) — путь S3.2b (PAS), V2-сверка недоступна"
            )
            refreshedConfig = null
        }
        seed32.fill(0)
        k2.fill(0)
        cfgKeys.first.fill(0)
        cfgKeys.second.fill(0)
    }

    // Периодическое хранилище: сначала дренаж остатков периодов; если он
    // отправил транзакцию, закрытие на этом заканчивается.
    if (record.chainVersion == 15 && record.vaultMode == 1 && record.payoutInterval > 0L) {
        // The result is a pair of tx hash and amount. A null comes either from missing keys or
        // from the engine itself, and in both cases the normal close follows.
        val drain: Pair<String, Long>? = try {
            val drainKeys = KeyRetriever(vm.getApplication<Application>()).retrieveEncryptedKeys()
            if (drainKeys == null) {
                null
            } else {
                try {
                    K2CloseEngine.drainPeriodResidues(
                        vm.getApplication<Application>(),
                        record,
                        drainKeys.first,
                        spendKey,
                        viewKey,
                        vaultSubaddress,
                    )
                } finally {
                    // These keys are wiped whether the drain engine returns or throws.
                    drainKeys.first.fill(0)
                    drainKeys.second.fill(0)
                }
            }
        } catch (e: Exception) {
            // Any drain exception is rethrown as IllegalStateException with a prefix, which keeps
            // only the message text.
            throw IllegalStateException("Дренаж периодов (З2): " + e.message)
        }
        // On the drain path the record is not marked closed and the stored K1/K2 are not cleared.
        // Only a type-9 history row and the success state are written.
        if (drain != null) {
            insertDrainHistory(db, record, drain)
            vm._state.value = vm._state.value.copy(
                isProcessing = false,
                successMessage = vm.vmStrings().rescueDrainNote,
                txHash = drain.first
            )
            return
        }
    }

    // The payout list holds a single share to the owner address, flagged as creator. The scan
    // starts at the floor computed from the commitment and the publication height.
    val result = try {
        HeirPayoutService.closeVault(
            context = vm.getApplication<Application>(),
            spendKey = spendKey,
            viewKey = viewKey,
            vaultAddress = vaultSubaddress,
            shares = listOf(
                PayoutCalculator.ParticipantShare(
                    name = vm.vmStrings().ownerCloseParticipantName,
                    address = ownerUse.address,
                    bp = 10_000,
                    isCreator = true,
                ),
            ),
            scanFrom = VaultMetaPrefs.scanFloor(
                vm.getApplication<Application>(),
                record.commitment,
                record.moneroPubHeight,
                txMinHeight = null,
            ),
            verify = refreshedConfig,
        )
    } finally {
        // The verify key copies are wiped whether closeVault returns or throws.
        refreshedConfig?.seed32?.fill(0)
        refreshedConfig?.k2?.fill(0)
    }
    // On failure the record stays open and the keys stay stored, and the error text passes through
    // netAware.
    if (!result.success) {
        vm._state.value = vm._state.value.copy(
            isProcessing = false,
            errorMessage = vm.netAware(result.errorMessage)
        )
        return
    }

    // The in-memory loadedRecord is replaced as well, so a later run stops at the isClosed check.
    val closedRecord = record.copy(
        isClosed = true,
    )
    db.vaultRecordDao().upsert(closedRecord)
    vm.loadedRecord = closedRecord

    // A null tx hash is stored as an empty string. The amount is the total reported by closeVault.
    db.txHistoryDao().insert(
        top.mirovo.security.db.entity.TxHistoryEntity(
            commitment = record.commitment,
            txHash = result.txHash ?: "",
            txType = 7, // CLOSE
            amount = result.totalPiconero,
            timestamp = System.currentTimeMillis(),
            status = top.mirovo.security.db.entity.TxHistoryEntity.STATUS_CONFIRMED,
            blockHeight = null,
            error = null,
        )
    )
    // The close is already persisted at this point, so a failed exit-log insert is ignored.
    try {
        db.emergencyExitLogDao().insert(
            top.mirovo.security.db.entity.EmergencyExitLogEntity(
                commitment = record.commitment,
                stage = 5,
                action = "owner_close_executed",
                timestamp = System.currentTimeMillis(),
                details = """{"heirs":${snap.heirsCount},"mode":"owner_close","total":${result.totalPiconero}}""",
                txHash = result.txHash,
            )
        )
    } catch (e: Exception) { /* non-blocking */ }

    // Only the first 12 characters of the tx hash are logged.
    PvLog.log(
        "OWNER-CLOSE",
        "Закрытие хранилища Владельцем: ${result.totalPiconero} piconero → " +
            "адрес выплат A, наследников в конфигурации: ${snap.heirsCount}, " +
            "tx=${result.txHash?.take(12)}..."
    )
    // Хранилище закрыто — сохранённые K1/K2 больше не нужны.
    try {
        // A failure to clear the keys is only logged, and the run still reports success.
        KeyRetriever(vm.getApplication<Application>()).clearStoredKeys()
        PvLog.log("OWNER-CLOSE", "b190-pre3: K1/K2 + keystore стёрты после закрытия (is_closed)")
    } catch (e: Exception) {
        PvLog.log("OWNER-CLOSE", "b190-pre3: ошибка стирания K1/K2 после закрытия: ${e.message ?: "?"}")
    }

    // When the close produced no payout, a separate success text is shown instead of the usual
    // one. The confirm dialog flag is reset in both cases.
    vm._state.value = vm._state.value.copy(
        isProcessing = false,
        successMessage = if (result.closedWithoutPayout)
            vm.vmStrings().closeDoneNoPayout else vm.vmStrings().ownerCloseSuccessBody,
        successNote = result.note,
        txHash = result.txHash,
        showCloseConfirm = false
    )
    }

    /** Запись дренажа периодов в историю транзакций (тип 9). */
    private suspend fun insertDrainHistory(
        db: SecureDatabase,
        record: top.mirovo.security.db.entity.VaultRecordEntity,
        drain: Pair<String, Long>
    ) {
        // The drain pair maps its first value to txHash and its second to amount. The row is
        // written as confirmed, with no block height.
        db.txHistoryDao().insert(
            top.mirovo.security.db.entity.TxHistoryEntity(
                commitment = record.commitment,
                txHash = drain.first,
                txType = 9,
                amount = drain.second,
                timestamp = System.currentTimeMillis(),
                status = top.mirovo.security.db.entity.TxHistoryEntity.STATUS_CONFIRMED,
                blockHeight = null,
                error = null,
            )
        )
    }
}

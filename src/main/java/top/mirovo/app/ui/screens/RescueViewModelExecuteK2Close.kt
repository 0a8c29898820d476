/*
 * Closes a vault record using the session's K1 and K2 key parts, then turns the close engine's
 * result phase into database writes and a UI state change. It first checks that the database is
 * open, that a loaded record exists and is still open, and that an owner address is available;
 * each of these failures clears isProcessing and sets an error message. It then derives the vault
 * key, may check the recipient against an on-chain configuration envelope, and derives the spend
 * key, view key and vault address before calling K2CloseEngine.execute. Key buffers go into the
 * caller's Ref holders as soon as they exist, so the caller can reach them even if a later step
 * throws. Only the empty, paid and already_paid phases mark the record closed and clear the stored
 * keys.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.EmergencyExitLogEntity
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.K2CloseEngine

/** Тело executeK2Close: закрытие хранилища через K2 и обработка фазы результата. */
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal suspend fun RescueViewModel.executeK2CloseBody(
seedHold: Ref.ObjectRef<ByteArray?>,
seed32Hold: Ref.ObjectRef<ByteArray?>,
k2canonHold: Ref.ObjectRef<ByteArray?>,
skHold: Ref.ObjectRef<ByteArray?>,
vkHold: Ref.ObjectRef<ByteArray?>) {
        val app = getApplication<Application>()
        val db = SecureDatabase.getInstance()

        // loadedRecord is read once into a local, so the checks and every later copy use the same
        // snapshot even if the property changes during suspend calls.
        val record = loadedRecord
        if (db == null || record == null) {
            _state.value = _state.value.copy(
                isProcessing = false,
                errorMessage = "Database not open",
            )
            return
        }

        // Хранилище уже закрыто — повторное закрытие не выполняем.
        if (record.isClosed) {
            _state.value = _state.value.copy(
                isProcessing = false,
                errorMessage = vmStrings().ownerCloseAlreadyClosed,
            )
            return
        }

        // Адрес владельца на момент использования.
        val owner = PasRuntimeMigrator.ownerAddressAtUse(app, record)
        // A blank address stops the close here, before any key material is retrieved.
        if (owner.address.isBlank()) {
            _state.value = _state.value.copy(
                isProcessing = false,
                errorMessage = vmStrings().ownerCloseErrNoAddress,
            )
            return
        }

        // Обе части ключей сессии (K1+K2).
        val storedKeys = KeyRetriever(app).retrieveEncryptedKeys()
            ?: throw IllegalStateException("Session has no keys (K1+K2)")
        val (k1, k2) = storedKeys
        // k1 goes into seedHold right away, so the caller holds a reference to it before any later
        // step can throw.
        seedHold.element = k1

        val vaultKey = ByteArray(32)
        // vaultKey is filled in place from both parts and must be computed before k2 is wiped
        // further down.
        PvKeySchemeV2.vaultKey(k1, k2, vaultKey)

        var verify: HeirPayoutService.PayoutVerify? = null

        // The envelope check runs only when the record is not in vault mode 5 and has a published
        // transaction id. Otherwise verify stays null and the engine gets no recipient check.
        if (record.vaultMode != 5 && record.moneroPubTxid.isNotBlank()) {
            // Сверка получателя по конверту конфигурации, опубликованному в БЧ.
            val seed32 = MoneroConfigPublisher.canonicalSeed32(k1)
            val k2canon = MoneroConfigPublisher.canonicalK2(PvKeySchemeV2.configK2(k1, k2))
            // A missing envelope throws instead of falling back, so once the check applies, no
            // close happens without it.
            val envelopeBytes = HeirPayoutService.fetchEnvelopeByTxid(record.moneroPubTxid)
                ?: throw IllegalStateException(
                    "Конфигурация БЧ недоступна для проверки получателя " +
                        "(verify-at-use) — закрытие НЕ выполнено, повторите позже"
                )
            // Буфер расшифровки; зануляется сразу после проверки.
            val conv = ByteArray(8192)
            // Copies of the canons go to the native decrypt, so the arrays later given to
            // PayoutVerify are not the ones the native call received. A positive return counts as
            // success, and any thrown error counts as a failed open.
            val legacyEConfirmed = try {
                NativeBridge.pvMcfgEnvelopeDecryptRaw(
                    envelopeBytes, seed32.copyOf(), k2canon.copyOf(), conv,
                ) > 0
            } catch (e: Throwable) { false }
            // The decrypted content is never read, and conv is wiped whether or not decryption
            // succeeded.
            conv.fill(0)
            if (legacyEConfirmed) {
                // Каноны сессии открыли конверт — передаём проверку в движок.
                PvLog.log("K2CLOSE", "b352 verify: конверт БЧ открыт канонами сессии — V2-сверка получателя A активна (vm=${record.vaultMode})")
                // On success the canons stay live inside PayoutVerify, so they are placed in the
                // holders for the caller instead of being wiped here.
                seed32Hold.element = seed32
                k2canonHold.element = k2canon
                verify = HeirPayoutService.PayoutVerify(
                    envelope = envelopeBytes,
                    seed32 = seed32,
                    k2 = k2canon,
                    mode = 0,
                )
            } else {
                // Конверт не открыт — закрываем без проверки, каноны затираем.
                PvLog.log("K2CLOSE", "b352 verify-degrade: конверт БЧ не открыт канонами сессии — путь S3.2b (PAS)")
                seed32.fill(0)
                k2canon.fill(0)
            }
        }

        // K2 больше не нужен — затираем; из ключа хранилища выводим спенд/вью ключи.
        k2.fill(0)
        // k2 is wiped only after vaultKey and configK2 have used it. The spend and view keys come
        // from vaultKey alone.
        val spendKey = ByteArray(32)
        NativeBridge.pvMoneroDeriveSpendKey(vaultKey, spendKey)
        val viewKey = ByteArray(32)
        NativeBridge.pvMoneroDeriveViewKey(vaultKey, viewKey)
        // vaultKey is zeroized once both derived keys exist. The derived keys go into skHold and
        // vkHold because the engine still needs them.
        MemoryGuard.zeroize(vaultKey)
        skHold.element = spendKey
        vkHold.element = viewKey

        val addressBuf = ByteArray(100)
        // The native call writes the address into a 100-byte buffer and returns its length. A zero
        // or negative length aborts the close with an exception.
        val addrLen = NativeBridge.pvMoneroAddressFromKeys(spendKey, viewKey, addressBuf)
        if (addrLen <= 0) throw IllegalStateException("Не удалось вывести адрес хранилища")
        val vaultAddress = String(addressBuf, 0, addrLen, Charsets.UTF_8)

        // k1 is passed as seed32 here, and verifyB352 is null whenever the envelope check was
        // skipped or the envelope did not open.
        val outcome = K2CloseEngine.execute(
            context = app,
            record = record,
            seed32 = k1,
            vaultSpend = spendKey,
            vaultView = viewKey,
            vaultAddress = vaultAddress,
            payAddressA = owner.address,
            verifyB352 = verify,
        )
        // The phase string decides what is persisted. Phases outside the five listed only report
        // an error.
        when (outcome.phase) {
            "empty" -> {
                // Хранилище пусто — помечаем закрытым без выплаты.
                VaultMetaPrefs.clearK2SweepTx(app, record.commitment)
                // The pending sweep transaction is cleared before the record is marked closed. A
                // failure to clear the stored keys is ignored, and the success message still
                // shows.
                val updated = record.copy(
                    isClosed = true,
                )
                db.vaultRecordDao().upsert(updated)
                loadedRecord = updated
                try {
                    KeyRetriever(app).clearStoredKeys()
                } catch (e: Exception) {
                }
                _state.value = _state.value.copy(
                    isProcessing = false,
                    successMessage = vmStrings().closeDoneNoPayout,
                )
            }
            "paid" -> {
                // Выплата выполнена: закрываем запись, пишем историю и журнал выхода.
                val closed = record.copy(
                    isClosed = true,
                )
                // Here the record is upserted before the sweep transaction is cleared, and
                // loadedRecord is replaced so later reads see the closed state.
                db.vaultRecordDao().upsert(closed)
                loadedRecord = closed
                VaultMetaPrefs.clearK2SweepTx(app, record.commitment)

                // A null txHash from the engine is stored as an empty string in the history row.
                db.txHistoryDao().insert(
                    TxHistoryEntity(
                        commitment = record.commitment,
                        txHash = outcome.txHash ?: "",
                        txType = 7,
                        amount = outcome.amountPiconero,
                        timestamp = System.currentTimeMillis(),
                        status = TxHistoryEntity.STATUS_CONFIRMED,
                        blockHeight = null,
                        error = null,
                    )
                )
                try {
                    // The exit log insert is wrapped, so its failure does not prevent key clearing
                    // or the success state.
                    db.emergencyExitLogDao().insert(
                        EmergencyExitLogEntity(
                            commitment = record.commitment,
                            stage = 5,
                            action = "k2_close_executed",
                            timestamp = System.currentTimeMillis(),
                            details = "{\"mode\":\"k2_close\",\"total\":${outcome.amountPiconero}}",
                            txHash = outcome.txHash,
                        )
                    )
                } catch (e: Exception) {
                }
                // Стираем ключи после закрытия.
                try {
                    // Unlike the other phases, a key-clearing failure here is logged, with the
                    // exception message or ? when there is none.
                    KeyRetriever(app).clearStoredKeys()
                } catch (e: Exception) {
                    PvLog.log("K2CLOSE", "ошибка стирания ключей после закрытия: ${e.message ?: "?"}")
                }
                _state.value = _state.value.copy(
                    isProcessing = false,
                    successMessage = vmStrings().ownerCloseSuccessBody,
                    txHash = outcome.txHash,
                )
            }
            "already_paid" -> {
                // Выплата уже была раньше: закрываем запись и пишем строку истории без txHash.
                VaultMetaPrefs.clearK2SweepTx(app, record.commitment)
                val closed = record.copy(
                    isClosed = true,
                )
                db.vaultRecordDao().upsert(closed)
                loadedRecord = closed
                // The history row records the engine's amount with an empty hash and the same
                // txType as the paid phase.
                db.txHistoryDao().insert(
                    TxHistoryEntity(
                        commitment = record.commitment,
                        txHash = "",
                        txType = 7,
                        amount = outcome.amountPiconero,
                        timestamp = System.currentTimeMillis(),
                        status = TxHistoryEntity.STATUS_CONFIRMED,
                        blockHeight = null,
                        error = null,
                    )
                )
                try {
                    KeyRetriever(app).clearStoredKeys()
                } catch (e: Exception) {
                }
                _state.value = _state.value.copy(
                    isProcessing = false,
                    successMessage = vmStrings().rescueK2AlreadyPaid,
                )
            }
            "sweep" -> {
                // A sweep writes a history row with its own txType but leaves the record open. It
                // does not clear the stored keys or the saved sweep transaction.
                db.txHistoryDao().insert(
                    TxHistoryEntity(
                        commitment = record.commitment,
                        txHash = outcome.txHash ?: "",
                        txType = 9,
                        amount = outcome.amountPiconero,
                        timestamp = System.currentTimeMillis(),
                        status = TxHistoryEntity.STATUS_CONFIRMED,
                        blockHeight = null,
                        error = null,
                    )
                )
                _state.value = _state.value.copy(
                    isProcessing = false,
                    successMessage = vmStrings().rescueK2SweepDone,
                    txHash = outcome.txHash,
                )
            }
            "waiting" -> {
                // Оценка оставшихся минут до свипа по возрасту из note.
                val age = outcome.note?.toLongOrNull() ?: 0L
                // For example, a note of 4 gives (10 - 4) * 2 + 1 = 13. A note of 12 is clamped to
                // 0 and gives 1. A null or non-numeric note counts as age 0 and gives 21.
                val remainingMin = (10L - age).coerceAtLeast(0L) * 2L + 1L
                // In the localized string, %d is replaced by the age and %m by the minute
                // estimate. A blank saved sweep transaction becomes a null txHash.
                _state.value = _state.value.copy(
                    isProcessing = false,
                    successMessage = vmStrings().rescueK2WaitingSweep
                        .replace("%d", age.toString())
                        .replace("%m", remainingMin.toString()),
                    txHash = VaultMetaPrefs.getK2SweepTx(app, record.commitment)
                        .ifBlank { null },
                )
            }
            // An unknown phase must still stop the spinner.
            else -> _state.value = _state.value.copy(isProcessing = false, errorMessage = "K2 close: ${outcome.phase}")
        }
}

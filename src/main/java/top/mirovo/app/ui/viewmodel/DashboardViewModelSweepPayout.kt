/*
 * Runs one payout step for the first open vault record: it either only evaluates the payout state
 * or executes the payout to the owner address. Session keys are read and turned into the vault's
 * spend and view keys. These are passed to K2CloseEngine, and the phase string it returns is
 * mapped onto the two result refs, transaction history rows and record closing. Each secret buffer
 * goes into a caller hold ref as soon as it exists, so the caller can wipe it even if a later step
 * throws. A closed database, a missing open vault or missing session keys ends the call with
 * IllegalStateException.
 */
package top.mirovo.app.ui.viewmodel

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.TxHistoryEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.K2CloseEngine

/**
 * Runs (or, with [checkOnly], only evaluates) the K2 payout of the first open vault and
 * reports the outcome through [phaseB339] and [noteB339]. Key material handed to native
 * code is kept in the hold refs so the caller can wipe it afterwards.
 */
internal suspend fun DashboardViewModel.sweepPayout(
    checkOnly: Boolean,
    seedHold: Ref.ObjectRef<ByteArray?>,
    seed32Hold: Ref.ObjectRef<ByteArray?>,
    k2canonHold: Ref.ObjectRef<ByteArray?>,
    skHold: Ref.ObjectRef<ByteArray?>,
    vkHold: Ref.ObjectRef<ByteArray?>,
    phaseB339: Ref.ObjectRef<String?>,
    noteB339: Ref.ObjectRef<String?>,
) {
    val application = getApplication<android.app.Application>()
    val db =
        SecureDatabase.getInstance()
            ?: throw IllegalStateException("Database not open")
    val vaultDao = db.vaultRecordDao()
    // Only the first record from getAllOpen is used; when none is open, the call fails before any
    // keys are read.
    val vault =
        vaultDao.getAllOpen().firstOrNull()
            ?: throw IllegalStateException("Хранилище не найдено или уже закрыто")
    // The payout address is only needed when the payout is actually executed.
    val payoutAddress: String =
        if (checkOnly) {
            ""
        } else {
            PasRuntimeMigrator
                .ownerAddressAtUse(application, vault)
                .address
        }
    // The empty checkOnly placeholder is never validated; in execute mode a blank owner address
    // stops the call before session keys are touched.
    if (!checkOnly && payoutAddress.isBlank()) {
        throw IllegalStateException("Адрес выплат (A) не задан")
    }
    val keyRetriever = KeyRetriever(application)
    val keys =
        keyRetriever.retrieveEncryptedKeys()
            ?: throw IllegalStateException("Сессия не содержит ключей (К3)")
    // The seed is placed in its hold at once, while keyPart2 stays local and is wiped below after
    // its last use in configK2.
    val (seed, keyPart2) = keys
    seedHold.element = seed
    val vaultKey = ByteArray(32)
    // Writes the 32-byte vault key into the preallocated buffer from the seed and keyPart2.
    PvKeySchemeV2.vaultKey(seed, keyPart2, vaultKey)
    // Recipient verification needs the published config envelope; without one
    // (or in vault mode 5) the payout proceeds unverified.
    val payoutVerify: HeirPayoutService.PayoutVerify? =
        if (vault.vaultMode == 5 || vault.moneroPubTxid.isBlank()) {
            null
        } else {
            val canonSeed = MoneroConfigPublisher.canonicalSeed32(seed)
            val canonK2 = MoneroConfigPublisher.canonicalK2(PvKeySchemeV2.configK2(seed, keyPart2))
            val envelope =
                HeirPayoutService.fetchEnvelopeByTxid(vault.moneroPubTxid)
                    ?: throw IllegalStateException(
                        "Конфигурация БЧ недоступна для проверки получателя (verify-at-use) — выплата НЕ выполнена, повторите позже",
                    )
            // Trial decryption with the session canons only; the plaintext is discarded.
            val decBuf = ByteArray(8192)
            // Any positive return counts as a successful open, and any thrown error counts as
            // failure. Copies are passed, so canonSeed and canonK2 are unaffected by whatever the
            // native call does with its arguments.
            val decViaCanon =
                try {
                    NativeBridge.pvMcfgEnvelopeDecryptRaw(
                        envelope,
                        canonSeed.copyOf(),
                        canonK2.copyOf(),
                        decBuf,
                    ) > 0
                } catch (_: Throwable) {
                    false
                } finally {
                    decBuf.fill(0)
                }
            if (!decViaCanon) {
                PvLog.log(
                    "DASH",
                    "b352 verify-degrade: конверт БЧ не открыт канонами сессии " +
                        "(публикация до b162/чужая) — путь S3.2b (PAS)",
                )
                // This branch hands the canons to no one, so they are wiped here rather than
                // through the holds.
                canonSeed.fill(0)
                canonK2.fill(0)
                null
            } else {
                PvLog.log(
                    "DASH",
                    "b352 verify: конверт БЧ открыт канонами сессии — V2-сверка получателя A активна (vm=" +
                        vault.vaultMode + ")",
                )
                // PayoutVerify keeps these arrays, so they go to the holds for the caller to wipe
                // after the engine has used them.
                seed32Hold.element = canonSeed
                k2canonHold.element = canonK2
                HeirPayoutService.PayoutVerify(envelope, canonSeed, canonK2, 0)
            }
        }
    // Both verify branches and the vault key derivation have finished with keyPart2 by this point.
    keyPart2.fill(0)
    // Derive the spend and view keys from the vault key, then drop the vault key.
    val sk = ByteArray(32)
    NativeBridge.pvMoneroDeriveSpendKey(vaultKey, sk)
    val vk = ByteArray(32)
    NativeBridge.pvMoneroDeriveViewKey(vaultKey, vk)
    // The vault key is zeroized only after both derivations have read it; from here on sk and vk
    // stand in for it.
    MemoryGuard.zeroize(vaultKey)
    skHold.element = sk
    vkHold.element = vk
    val addrBuf = ByteArray(100)
    // The native call returns the number of bytes written, and a result of zero or less means no
    // address was produced. Only the first addrLen bytes are decoded below.
    val addrLen = NativeBridge.pvMoneroAddressFromKeys(sk, vk, addrBuf)
    if (addrLen <= 0) {
        throw IllegalStateException("Не удалось вывести адрес хранилища")
    }
    val vaultAddress = String(addrBuf, 0, addrLen, Charsets.UTF_8)
    MemoryGuard.zeroize(addrBuf)

    // Evaluation gets neither the payout address nor the verify data; only execute receives them.
    val result =
        if (checkOnly) {
            K2CloseEngine.evaluatePayoutState(
                application,
                vault,
                seed,
                sk,
                vk,
                vaultAddress,
            )
        } else {
            K2CloseEngine.execute(
                application,
                vault,
                seed,
                sk,
                vk,
                vaultAddress,
                payoutAddress,
                payoutVerify,
            )
        }
    when (result.phase) {
        "empty", "already_paid" -> {
            // An "empty" result in checkOnly mode is reported as an error and the record stays
            // open so the check can be retried, while "already_paid" still closes the record.
            if (checkOnly && result.phase == "empty") {
                phaseB339.element = "error"
                noteB339.element = "Перенос ещё не виден в цепи (мемпул) — повторите через пару минут"
                PvLog.log("DASH", "b343 (B): checkOnly empty при маркере — honest retry (без закрытия)")
                return
            }
            // Nothing left to pay out: close the record.
            closeAfterPayoutB339(db, vault, null)
            phaseB339.element = "nothing"
            PvLog.log("DASH", "b339 (B): payout ${result.phase} — запись закрыта (канон b182)")
        }
        "paid" -> {
            // Logs a history row of type 7 with a zero amount; a null tx hash is stored as an
            // empty string.
            db.txHistoryDao().insert(
                TxHistoryEntity(
                    0L,
                    vault.commitment,
                    result.txHash.orEmpty(),
                    7,
                    0L,
                    System.currentTimeMillis(),
                    TxHistoryEntity.STATUS_CONFIRMED,
                    null,
                    null,
                    0L,
                ),
            )
            // Closing happens only after the history row is written and receives the tx hash,
            // unlike the null passed in the branch above.
            closeAfterPayoutB339(db, vault, result.txHash)
            phaseB339.element = "paid"
            noteB339.element = result.txHash.orEmpty()
            PvLog.log(
                "DASH",
                "b339 (B): payout paid — запись закрыта (канон b182), tx=${result.txHash?.take(12) ?: "?"}…",
            )
        }
        "ready" -> {
            // The engine's note is preferred, and the fixed text is used only when that note is
            // null.
            phaseB339.element = "error"
            noteB339.element = result.note ?: "Перенос ещё не виден в цепи"
            PvLog.log("DASH", "b343 (B): payout checkOnly ready-аномалия")
        }
        "sweep" -> {
            // Logs a history row of type 9 with the engine's amount. The sweep tx is also saved
            // per commitment in VaultMetaPrefs, and the record is left open.
            db.txHistoryDao().insert(
                TxHistoryEntity(
                    0L,
                    vault.commitment,
                    result.txHash.orEmpty(),
                    9,
                    result.amountPiconero,
                    System.currentTimeMillis(),
                    TxHistoryEntity.STATUS_CONFIRMED,
                    null,
                    null,
                    0L,
                ),
            )
            VaultMetaPrefs.setK2SweepTx(application, vault.commitment, result.txHash.orEmpty())
            phaseB339.element = "sweep"
            noteB339.element = result.txHash.orEmpty()
            PvLog.log("DASH", "b339 (B): payout sweep — tx=${result.txHash?.take(12) ?: "?"}…")
        }
        "matured" -> {
            phaseB339.element = "matured"
            noteB339.element = result.note.orEmpty()
            PvLog.log("DASH", "b343 (B): payout matured — ${result.amountPiconero} piconero на кошельке разблокировки")
        }
        "waiting" -> {
            phaseB339.element = "waiting"
            // A missing note defaults to "0", which the log shows as a count out of 10.
            noteB339.element = result.note ?: "0"
            PvLog.log("DASH", "b339 (B): payout waiting — ${noteB339.element}/10")
        }
        else -> {
            // Any phase string not matched above ends as a generic retry-later error.
            phaseB339.element = "error"
            noteB339.element = "К2-замок: повторите позже"
        }
    }
}

/*
 * Builds the heirs-screen state from the first open vault record. It checks the session and the
 * database, reads the open records, stores the chosen record on the model, then reads that
 * record's heirs and maps them to display rows. Each failure path writes one HeirsState with an
 * error and stops. The final flags come from vaultMode, chainVersion and the heir list.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.math.max
import top.mirovo.app.ui.screens.HeirsViewModel.HeirsState
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.heir.HeirCrypto
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.session.SessionManager

/**
 * Загружает открытые vault-записи из Room. Если их нет — state.hasVault=false.
 * Иначе берёт первую запись, её наследников и выставляет итоговое состояние
 * в [HeirsViewModel]. Если открытых записей несколько — пишет об этом в [PvLog].
 */
internal class LoadHeirsCoroutine(private val model: HeirsViewModel) {

    suspend fun execute() {
        // A locked session stops here with the locked-title error, and nothing is read from
        // storage.
        if (!SessionManager.isUnlocked()) { model._state.value = HeirsState(false, errorMessage = model.vmStrings().sessionLockedTitle); return }
        val db = SecureDatabase.getInstance()
        if (db == null) {
            model._state.value = HeirsState(false, errorMessage = "Database not open")
            return
        }
        val records = db.vaultRecordDao().getAllOpen()
        if (records.isEmpty()) {
            model._state.value = HeirsState(false, hasVault = false)
            return
        }
        // The record used is the first one in the DAO's order. Any other open records are only
        // logged and are never shown.
        val v = records.first()
        if (records.size > 1) {
            PvLog.log(
                "HEIRS",
                "b233: открытых записей ${records.size} — используется конверт " +
                    v.commitment.take(12) + "… (pubH=${v.moneroPubHeight}); остальные: " +
                    records.drop(1).joinToString { "${it.commitment.take(8)}…/pubH=${it.moneroPubHeight}" },
            )
        }
        // These model fields are set before the heirs are read, so they still hold this record if
        // the heir read fails below.
        model.loadedCommitment = v.commitment
        model.loadedEncryptedHeirs = v.encryptedHeirs
        model.loadedRecord = v
        // Ошибка чтения наследников показывается как ошибка; адреса вычисляются в момент использования.
        val heirs = try {
            db.heirDao().getByCommitment(v.commitment)
        } catch (e: Exception) {
            // An empty list would show a mode 0 record as soleHeir, so the read error is reported.
            model._state.value = HeirsState(false, errorMessage = "Error: ${e.message}")
            return
        }
        // Rows are sorted by heirIndex. Each address is resolved at this moment through the
        // migrator, not copied from the stored row.
        val list = heirs
            .sortedBy { it.heirIndex }
            .map { h ->
                HeirInfo(
                    name = h.name,
                    address = PasRuntimeMigrator.heirAddressAtUse(model.getApplication<Application>(), h).address,
                    proportionBp = h.proportion,
                    k2Hash = h.k2Hash,
                    index = h.heirIndex,
                )
            }
        // Between them, the two mode-2 clauses cover every chainVersion. The flag is therefore
        // true for any mode 2 or mode 3 record, and for a mode 0 record only when it has heirs.
        val hasAction = (v.vaultMode == 2 && v.chainVersion == 15) || v.vaultMode == 3 ||
            (v.vaultMode == 2 && v.chainVersion != 15) || (v.vaultMode == 0 && list.isNotEmpty())
        model._state.value = HeirsState(
            false,
            hasVault = true,
            isMode2 = hasAction,
            isF2Hard = v.vaultMode == 2 && v.chainVersion == 15,
            isLegacy = v.vaultMode == 0 && list.isEmpty(),
            scheme = v.heirsScheme,
            ownerReceives = v.ownerReceives == 1,
            vaultIdHash = model.vaultIdOf(v.commitment),
            hasEncryptedHeirs = v.encryptedHeirs.isNotEmpty(),
            heirs = list,
            k2Inputs = List(list.size) { "" },
            verified = List(list.size) { null },
            allVerified = false,
            // Для quorum-конверта порог — число наследников минус один, но не меньше 1.
            quorumRequired = if (v.vaultMode == 3 && HeirCrypto.isQuorumBlobHex(v.encryptedHeirs)) {
                // For example, 3 heirs give 2. One heir or no heirs give 1, because of the max
                // floor.
                max(list.size - 1, 1)
            } else {
                0
            },
        )
    }
}

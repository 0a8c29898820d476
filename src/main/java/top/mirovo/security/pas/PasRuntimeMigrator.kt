package top.mirovo.security.pas

import android.content.Context
import top.mirovo.security.PvLog
import top.mirovo.security.db.dao.HeirDao
import top.mirovo.security.db.dao.VaultRecordDao
import top.mirovo.security.db.entity.HeirEntity
import top.mirovo.security.db.entity.VaultRecordEntity

/**
 * Runtime-миграция открытых адресов (heir.moneroAddress, vault payoutAddress) в зашифрованные
 * PAS-колонки.
 *
 * ПРОТОКОЛ (двухфазный):
 *  - **Фаза 1** (по строке): открытый адрес шифруется и записывается в блоб через DAO.
 *  - **Фаза 2**: открытые адреса обнуляются у строк, уже получивших блоб.
 *
 * При [ProtectedAddressStore.PasEnvironmentError] проход прерывается до следующего старта.
 */
object PasRuntimeMigrator {

    private const val TAG = "PAS-MIG"

    /**
     * Переносит все pending-строки из открытых колонок в блобы, затем выполняет фазу 2.
     * Ошибки отдельных строк пропускаются с записью в лог; [ProtectedAddressStore.PasEnvironmentError]
     * прерывает проход. Возвращает число затронутых строк.
     */
    suspend fun migrateAll(
        context: Context,
        heirDao: HeirDao,
        vaultDao: VaultRecordDao,
    ): Int {
        var touched = 0
        try {
            // The digest is read once for the whole pass; an environment error here returns 0
            // before any row is touched.
            val cert = ProtectedAddressStore.apkCertDigest(context)

            // heir.moneroAddress → heirAddrEnc (slot=2)
            for (row in heirDao.getPendingAddressMigration()) {
                try {
                    // The AAD binds the blob to this heir's commitment and index; heirAddressAtUse
                    // passes the same aadVaultId string to decrypt, so changing this format
                    // strands blobs already written.
                    val aad = aadVaultId(row.commitment, row.heirIndex)
                    val block = ProtectedAddressStore.encrypt(
                        cert, ProtectedAddressStore.PURPOSE_HEIR,
                        aad, row.moneroAddress.toByteArray(Charsets.UTF_8),
                    )
                    heirDao.applyAddressMigration(row.id, block)
                    touched++
                } catch (e: top.mirovo.security.pas.ProtectedAddressStore.PasEnvironmentError) {
                    throw e  // пробрасываем — прерываем весь проход, повторим на следующем старте.
                } catch (@Suppress("TooGenericExceptionCaughtException") e: Exception) {
                    PvLog.log(TAG, "heir row skipped (non-env)")
                }
            }

            // vault.payoutAddress → payoutAddrEnc (slot=3)
            for (row in vaultDao.getPendingPayoutAddressMigration()) {
                try {
                    // The owner blob uses slot 3 with the bare commitment as AAD;
                    // ownerAddressAtUse must pass the same pair.
                    val block = ProtectedAddressStore.encrypt(
                        cert, ProtectedAddressStore.PURPOSE_OWNER,
                        row.commitment, row.payoutAddress.toByteArray(Charsets.UTF_8),
                    )
                    vaultDao.applyPayoutAddressMigration(row.commitment, block)
                    touched++
                } catch (e: top.mirovo.security.pas.ProtectedAddressStore.PasEnvironmentError) {
                    throw e
                } catch (@Suppress("TooGenericExceptionCaughtException") e: Exception) {
                    PvLog.log(TAG, "vault row skipped (non-env)")
                }
            }
        } catch (e: top.mirovo.security.pas.ProtectedAddressStore.PasEnvironmentError) {
            PvLog.log(TAG, "env error, retry next start")
            // Phase 2 is skipped too: rows encrypted before the abort keep their open address
            // until a later full pass.
            return touched
        }

        // ── фаза 2: обнулить открытые адреса у уже перенесённых строк. ──
        try {
            // Runs only after phase 1 finished without an environment error.
            val nHeir = heirDao.nullifyMigratedAddresses()
            val nVault = vaultDao.nullifyMigratedPayoutAddresses()
            if (nHeir > 0 || nVault > 0) {
                // Rows encrypted above are among those nullified here, so each row counts once.
                touched = maxOf(touched, nHeir + nVault)
                PvLog.log(TAG, "phase2 nullified: heirs=$nHeir, vault=$nVault")
            }
        } catch (@Suppress("TooGenericExceptionCaughtException") e: Exception) {
            // Failure here leaves the open columns filled; readers still prefer the blob whenever
            // it is set.
            PvLog.log(TAG, "phase2 nullify skipped: ${e.message ?: "?"}")
        }

        if (touched > 0) PvLog.log(TAG, "migrated rows: $touched")
        return touched
    }

    /** AAD для heir-блока: `<commitment>#<heirIndex>`. */
    fun aadVaultId(commitment: String, heirIndex: Int): String = "$commitment#$heirIndex"

    /** Адрес в точке использования и его источник ("blob", "mismatch", "env", "open", "none"). */
    data class AtUse(val address: String, val source: String)

    /**
     * Точка использования адреса owner. Возвращает `(address, source)`:
     *  - у строки есть `payoutAddrEnc` → decrypt (slot=3), `source="blob"`;
     *  - [top.mirovo.security.pas.ProtectedAddressStore.PasCryptoMismatch] —
     *    fail-closed: `"", "mismatch"`. Fallback на `payoutAddress` запрещён;
     *  - [top.mirovo.security.pas.ProtectedAddressStore.PasEnvironmentError] — `"", "env"`;
     *  - открытый адрес (до миграции) — `payoutAddress` с `source="open"`;
     *  - пусто — `payoutAddress`, `"none"`.
     */
    fun ownerAddressAtUse(context: Context, rec: VaultRecordEntity): AtUse {
        val payoutAddrEnc = rec.payoutAddrEnc
        /**
         * A present blob always wins; the open column is read only when payoutAddrEnc is null.
         */
        if (payoutAddrEnc != null) {
            // Only mismatch and environment errors are caught; any other decrypt exception reaches
            // the caller.
            return try {
                val bytes = ProtectedAddressStore.decrypt(
                    ProtectedAddressStore.apkCertDigest(context),
                    ProtectedAddressStore.PURPOSE_OWNER,
                    rec.commitment,
                    payoutAddrEnc,
                )
                val addr = String(bytes, Charsets.UTF_8)
                // Only the byte array is cleared; the returned String still holds the address.
                bytes.fill(0)
                AtUse(addr, "blob")
            } catch (mismatch: top.mirovo.security.pas.ProtectedAddressStore.PasCryptoMismatch) {
                // ЗАПРЕТ fallback на открытый payout — fail-closed.
                PvLog.log(TAG, "owner blob mismatch — fail-closed (fallback запрещён)")
                // An empty address here is not a blank-input case; callers must check source
                // before using it.
                AtUse("", "mismatch")
            } catch (e: top.mirovo.security.pas.ProtectedAddressStore.PasEnvironmentError) {
                PvLog.log(TAG, "owner env error: ${e.message ?: "?"}")
                AtUse("", "env")
            }
        }
        /**
         * A blank open address is still returned as is, tagged "none".
         */
        return AtUse(rec.payoutAddress, if (rec.payoutAddress.isNotBlank()) "open" else "none")
    }

    /**
     * Точка использования heir-адреса. Контракт тот же, что [ownerAddressAtUse]; slot=2.
     */
    fun heirAddressAtUse(context: Context, h: HeirEntity): AtUse {
        val heirAddrEnc = h.heirAddrEnc
        if (heirAddrEnc != null) {
            return try {
                val bytes = ProtectedAddressStore.decrypt(
                    ProtectedAddressStore.apkCertDigest(context),
                    ProtectedAddressStore.PURPOSE_HEIR,
                    aadVaultId(h.commitment, h.heirIndex),
                    heirAddrEnc,
                )
                val addr = String(bytes, Charsets.UTF_8)
                bytes.fill(0)
                AtUse(addr, "blob")
            } catch (mismatch: top.mirovo.security.pas.ProtectedAddressStore.PasCryptoMismatch) {
                PvLog.log(TAG, "heir blob mismatch — fail-closed (fallback запрещён)")
                AtUse("", "mismatch")
            } catch (e: top.mirovo.security.pas.ProtectedAddressStore.PasEnvironmentError) {
                PvLog.log(TAG, "heir env error: ${e.message ?: "?"}")
                AtUse("", "env")
            }
        }
        return AtUse(h.moneroAddress, if (h.moneroAddress.isNotBlank()) "open" else "none")
    }
}

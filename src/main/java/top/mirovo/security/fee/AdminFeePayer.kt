/*
 * Writes one real-mode setup fee record through the database's fee-operation DAO, logs the outcome
 * under FEE, and reports failure as -1 instead of throwing.
 */
package top.mirovo.security.fee

import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.FeeOperationEntity

/**
 * Учёт fee-операций в БД.
 */
object AdminFeePayer {

    /**
     * Stored as opType on every row written here.
     */
    const val OP_ADMIN_FEE_SETUP = "ADMIN_FEE_SETUP"
    const val MODE_REAL = "REAL_MONERO"

    /**
     * Записывает fee-операцию SETUP в режиме [MODE_REAL]. Возвращает rowId записи
     * или -1, если БД закрыта или запись не удалась.
     */
    suspend fun recordSetupFeeReal(
        commitment: String,
        totalFeeUsd: Int,
        feePiconero: Long,
        xmrUsdRate: Double,
        txHash: String,
        vaultMoneroAddress: String,
        netDepositPiconero: Long,
        status: String,
        details: String
    ): Long {
        // Any exception becomes a FEE-ERR log entry and a return value of -1, so callers must
        // check for -1 rather than catch.
        return try {
            // adminAddressMasked is always empty. The net deposit is stored in netDepositPiconero.
            val fee = FeeOperationEntity(
                commitment = commitment,
                opType = OP_ADMIN_FEE_SETUP,
                feeUsd = totalFeeUsd,
                feePiconero = feePiconero,
                xmrUsdRate = xmrUsdRate,
                adminAddressMasked = "",
                vaultMoneroAddress = vaultMoneroAddress,
                netDepositPiconero = netDepositPiconero,
                txHash = txHash,
                mode = MODE_REAL,
                status = status,
                details = details
            )
            // A null database or DAO yields -1 with no error log; the success message below still
            // runs and shows id=-1.
            val rowId = SecureDatabase.getInstance()?.feeOperationDao()?.insert(fee) ?: -1L
            // Only the first 16 characters of txHash are logged.
            PvLog.log("FEE", "[$MODE_REAL] fee-операция записана: status=${status}, txid=${txHash.take(16)}…, id=${rowId}")
            rowId
        } catch (e: Exception) {
            PvLog.log("FEE-ERR", "[$MODE_REAL] fee record failed: ${e.message}")
            -1L
        }
    }
}

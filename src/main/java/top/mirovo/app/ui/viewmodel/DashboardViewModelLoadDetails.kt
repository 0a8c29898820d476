/*
 * Finishes a dashboard load with data from the network and merges it into DashboardViewModel's
 * state. Without a record for the commitment, it only clears isSyncing. Otherwise it reads funds
 * with keys from deriveVaultKeys, then the chain height, then, when missing, the creation time
 * from the publication block header. Any value that cannot be fetched leaves the earlier state
 * value in place.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import java.util.Date
import kotlinx.coroutines.CancellationException
import top.mirovo.app.ui.screens.deriveVaultKeys
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.db.entity.MoneroBalanceEntity
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.monero.MoneroRpcClient
import top.mirovo.security.monero.VaultBalanceScanner

/**
 * Details phase of the dashboard load (network side, after VaultDataLoadAction): the vault
 * address from the session keys, chain height, balance (also written to the local balance cache)
 * and the created-at date from the publication block. Always ends with isSyncing = false.
 */
internal suspend fun DashboardViewModel.loadVaultDetails(
    createdAtTs: Long, pubHeight: Long, commitment: String,
    @Suppress("UNUSED_PARAMETER") fallbackScheduleHashes: List<String>?, @Suppress("UNUSED_PARAMETER") remoteAvailable: Boolean,
) {
    val app = getApplication<Application>()
    val rec = commitment.takeIf { it.isNotBlank() }?.let { SecureDatabase.getInstance()?.vaultRecordDao()?.getByCommitment(it) }
    // A blank commitment or a missing record ends the load here.
    if (rec == null) { _state.value = _state.value.copy(isSyncing = false); return }
    var address = ""
    var balance: Pair<Long, Long>? = null
    // When no keys can be derived, address stays empty and no balance is read.
    deriveVaultKeys(app)?.let { (sk, vk, addr) ->
        try {
            address = addr
            val fs = HeirPayoutService.fundsStatusFresh(sk, vk, address,
                VaultMetaPrefs.scanFloor(app, rec.commitment, rec.moneroPubHeight, null))
            // The first value is the total (unlocked plus locked) and the second the unlocked
            // part; 2 XMR unlocked and 1 XMR locked give (3 XMR, 2 XMR), in piconero.
            balance = (fs.unlockedPiconero + fs.lockedPiconero) to fs.unlockedPiconero
            // The funds read fills the local balance cache that the deposit backfill reads.
            SecureDatabase.getInstance()?.moneroBalanceDao()?.upsert(MoneroBalanceEntity(address = address,
                totalReceived = fs.incoming.sumOf { it.amountPiconero }, totalSent = fs.spentPiconero,
                lockedBalance = fs.lockedPiconero, unlockedBalance = fs.unlockedPiconero, scannedHeight = fs.height,
                blockchainHeight = fs.height, lastScanAt = System.currentTimeMillis() / 1000))
        } catch (e: Exception) { if (e is CancellationException) throw e; PvLog.log("DASH", "balance: ${e.message ?: "?"}")
        } finally { MemoryGuard.zeroize(sk); MemoryGuard.zeroize(vk) }
    }
    val rpc = MoneroRpcClient()
    // -1 marks a failed height read, so networkOk becomes false and the old height text stays.
    val height = try { fetchBlockHeight(rpc) } catch (e: Exception) { -1L }
    var createdAt = createdAtTs
    if (createdAt <= 0L && pubHeight > 0L) {
        // A found block timestamp is saved to VaultMetaPrefs so later loads pass createdAtTs and
        // skip this call.
        createdAt = try { rpc.getBlockHeader(pubHeight).optLong("timestamp") } catch (e: Exception) { 0L }
        if (createdAt > 0L) VaultMetaPrefs.setCreatedAt(app, rec.commitment, createdAt)
    }
    val cur = _state.value
    // k1Revocable turns true once the current time reaches the record's lockEnd; the loading flags
    // are cleared even when a value failed.
    _state.value = cur.copy(
        vaultAddress = address.ifEmpty { cur.vaultAddress }, address = address,
        blockHeight = if (height > 0L) height.toString() else cur.blockHeight, networkOk = height > 0L,
        moneroBalance = balance?.let { VaultBalanceScanner.formatXmr(it.first) } ?: cur.moneroBalance,
        createdAt = if (createdAt > 0L) dateFormat.format(Date(createdAt * 1000)) else cur.createdAt,
        balanceLoading = false, depositedLoading = false, createdAtLoading = false,
        chainName = cur.network, strategy = cur.payoutTypeLabel, contractCollapsed = rec.isClosed,
        k1Revocable = System.currentTimeMillis() / 1000 >= rec.lockEnd,
        isSyncing = false,
    )
}

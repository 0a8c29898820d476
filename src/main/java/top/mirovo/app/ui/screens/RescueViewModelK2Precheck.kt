/*
 * Runs the K2 precheck for the loaded vault. It derives the spend and view keys from the stored
 * encrypted keys and turns them into a Monero address to learn the network code. It then asks
 * ConsensusClient whether the chain has reached the unlock height, estimates the remaining time
 * from the block pace seen since publication, and writes the tip, remaining blocks and ETA into
 * the shared state.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog
import top.mirovo.security.db.entity.VaultRecordEntity
import top.mirovo.security.monero.ConsensusClient
import top.mirovo.security.monero.MoneroConfigPublisher

internal suspend fun RescueViewModel.k2PrecheckBody(
        skHold: Ref.ObjectRef<ByteArray?>,
        vkHold: Ref.ObjectRef<ByteArray?>,
        heights: Pair<Long, Long>,
        record: VaultRecordEntity,
        pubTime: Long,
    ) {
    // b304：KeyRetriever + PvKeySchemeV2.vaultKey → K_spend/K_view → Monero 派生。
    // K_spend/K_view 交给 skHold/vkHold，由调用方负责归零。
    val retriever = KeyRetriever(getApplication<Application>())
    // When no encrypted keys are stored, return before any key is derived, so both holders stay
    // untouched; the result is false, so the status card does not stay "busy".
    val enc = retriever.retrieveEncryptedKeys() ?: return noResult()
    val encKek = enc.first
    val encVault = enc.second
    val vk = ByteArray(32)
    PvKeySchemeV2.vaultKey(encKek, encVault, vk)
    // The encrypted inputs are wiped as soon as vaultKey has consumed them, before the native
    // derivation steps run.
    encKek.fill(0)
    encVault.fill(0)
    val K_spend = ByteArray(32)
    NativeBridge.pvMoneroDeriveSpendKey(vk, K_spend)
    val K_view = ByteArray(32)
    NativeBridge.pvMoneroDeriveViewKey(vk, K_view)
    MemoryGuard.zeroize(vk)
    // The keys go into the holders before any later early return, so an address or network-code
    // failure still leaves them reachable for the caller to zero.
    skHold.element = K_spend
    vkHold.element = K_view
    val addrOut = ByteArray(100)
    val addrLen = NativeBridge.pvMoneroAddressFromKeys(K_spend, K_view, addrOut)
    // A non-positive length from the native call means no address was produced, so the check ends
    // as not reached.
    if (addrLen <= 0) return noResult()
    val addrStr = String(addrOut, 0, addrLen, Charsets.UTF_8)
    val netCode = MoneroConfigPublisher.netCodeFromAddress(addrStr) ?: return noResult()

    val status = ConsensusClient.check(
        getApplication<Application>(), netCode.toByte(),
        heights.second, record.moneroPubHeight)

    // 剩余区块数 × 自发布以来观测到的每块秒数 → 预计剩余秒数。
    val consensusH = status.consensusHeight
    // For example, an unlock height of 3000 and a tip of 2800 give 200 blocks; a tip of 0, or one
    // at or above the unlock height, gives 0.
    val remainingBlocks = if (consensusH > 0 && heights.second > consensusH)
        heights.second - consensusH else 0L
    // Integer seconds per block since publication; for example, 100 blocks in 12000 s gives 120,
    // and with 200 blocks remaining the ETA is 24000 s. A non-positive block count or elapsed time
    // yields 0, which also zeroes the ETA.
    val obsSecPerBlock = run {
        val h = consensusH - record.moneroPubHeight
        val t = System.currentTimeMillis() / 1000 - pubTime
        if (h > 0 && t > 0) (t / h) else 0L
    }
    val etaSec = if (remainingBlocks > 0 && obsSecPerBlock > 0)
        remainingBlocks * obsSecPerBlock else 0L

    _state.value = _state.value.copy(
        k2ChainReached = status.reached,
        k2TipHeight = consensusH,
        k2RemainingBlocks = remainingBlocks,
        k2EtaSec = etaSec
    )
    PvLog.log("K2CLOSE",
        "b304 precheck: tip=$consensusH unlock=${heights.second} reached=${status.reached} " +
        "remaining=$remainingBlocks obsSecPerBlk=$obsSecPerBlock")
}

/**
 * Only k2ChainReached is reset; the other k2 fields keep their previous values.
 */
private fun RescueViewModel.noResult() { _state.value = _state.value.copy(k2ChainReached = false) }

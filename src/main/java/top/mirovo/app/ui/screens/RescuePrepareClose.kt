/*
 * Turns the loaded vault record and the session's key pair into a payout plan that sends the vault
 * balance to the owner address, then shows it for confirmation. The steps run in a fixed order:
 * check the database and record, resolve the owner address, fetch the keys, derive the spend and
 * view keys and the vault address, then ask HeirPayoutService for the plan. The derived keys go
 * into the Ref holders before the address check, so every later early return still hands them to
 * the caller.
 */
package top.mirovo.app.ui.screens

import android.app.Application
import kotlin.jvm.internal.Ref
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.VaultMetaPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.heir.HeirPayoutService
import top.mirovo.security.pas.PasRuntimeMigrator
import top.mirovo.security.payout.PayoutCalculator

/**
 * Builds a single-recipient close plan paying the vault balance to the owner address, then
 * publishes it. Every failure clears isProcessing, sets an error and returns early.
 */
internal suspend fun prepareCloseBody(
    vm: RescueViewModel,
    spendKey: Ref.ObjectRef<ByteArray?>,
    viewKey: Ref.ObjectRef<ByteArray?>,
) {
    // The database handle and the loaded record are both required. If either is null the flow ends
    // with isProcessing cleared, so the screen stops waiting.
    val db = SecureDatabase.getInstance()
    val record = vm.loadedRecord
    if (db == null || record == null) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = "Database not open")
        return
    }
    val ownerAddr = PasRuntimeMigrator.ownerAddressAtUse(
        vm.getApplication<Application>(), record,
    )
    // A blank owner address stops the flow, because the plan would have no recipient to pay.
    if (ownerAddr.address.isBlank()) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = vm.vmStrings().ownerCloseErrNoAddress)
        return
    }
    val retriever = KeyRetriever(vm.getApplication<Application>())
    val keys = retriever.retrieveEncryptedKeys()
    // A null result returns before any key material has been derived, so there is nothing to wipe
    // on this path.
    if (keys == null) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = "Session has no keys (K1+K2)")
        return
    }
    val (k1, k2) = keys
    val vaultKey = ByteArray(32)
    PvKeySchemeV2.vaultKey(k1, k2, vaultKey)
    // k1 and k2 are zeroed as soon as the vault key exists, since only the vault key is needed
    // after this point.
    k1.fill(0)
    k2.fill(0)
    val sk = ByteArray(32); NativeBridge.pvMoneroDeriveSpendKey(vaultKey, sk)
    val vk = ByteArray(32); NativeBridge.pvMoneroDeriveViewKey(vaultKey, vk)
    // The vault key is wiped once the spend and view keys exist. sk and vk stay live because the
    // address and the plan still use them.
    MemoryGuard.zeroize(vaultKey)
    // The caller wipes the derived keys once the close flow is done.
    spendKey.element = sk
    viewKey.element = vk
    val addrBuf = ByteArray(100)
    // The native call writes into a fixed 100-byte buffer and returns the length it wrote. Zero or
    // a negative value means failure, and only the first addrLen bytes are decoded.
    val addrLen = NativeBridge.pvMoneroAddressFromKeys(sk, vk, addrBuf)
    if (addrLen <= 0) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = "Не удалось вывести адрес хранилища")
        return
    }
    val vaultAddr = String(addrBuf, 0, addrLen, Charsets.UTF_8)
    val shares = listOf(
        PayoutCalculator.ParticipantShare(
            vm.vmStrings().ownerCloseParticipantName,
            ownerAddr.address, 10_000, true,
        ),
    )
    val scanFloor = VaultMetaPrefs.scanFloor(vm.getApplication<Application>(), record.commitment, record.moneroPubHeight, null)
    // The scan floor comes from stored vault metadata, looked up by the record's commitment and
    // publication height, and is passed through to closePlan.
    val plan = HeirPayoutService.closePlan(sk, vk, vaultAddr, shares, scanFloor)
    if (!plan.ok) {
        vm._state.value = vm._state.value.copy(isProcessing = false, errorMessage = vm.netAware(plan.error))
        return
    }
    val s = vm.vmStrings()
    // Amounts are in piconero and are divided by 1e12 for display. For example, 1_500_000_000_000
    // becomes 1.50000000 XMR. Each row shows only the first 10 characters of the address.
    vm._state.value = vm._state.value.copy(
        isProcessing = false,
        closePlanRows = plan.participants.map { p ->
            "${p.name} (${p.address.take(10)}…): %.8f XMR".format(p.amountPiconero / 1e12)
        },
        closePlanTotal = "%.8f XMR".format(plan.base / 1e12),
        closePlanNote = when {
            // The zero-balance note wins over the locked-funds note when both conditions hold.
            plan.zeroBalance -> s.closePlanZeroNote
            plan.lockedIncluded > 0 -> s.closePlanLockedNote
            else -> null
        },
        showCloseConfirm = true,
    )
}

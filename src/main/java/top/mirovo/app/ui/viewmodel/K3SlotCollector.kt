/*
 * Keeps the K3 hex slot in line with the current setup step. Any step other than KIT_V2 wipes the
 * K3 bytes and hex held on the model. On KIT_V2 in vault mode 4, an empty slot is refilled from
 * the mnemonic through a BIP39 seed reduced by canonicalSeed32.
 */
package top.mirovo.app.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.monero.MoneroConfigPublisher

internal class K3SlotCollector(private val model: SetupViewModel) :
    FlowCollector<SetupViewModel.SetupStep> {
    override suspend fun emit(value: SetupViewModel.SetupStep) {
        // The wipe runs only when K3 data is held, so later non-kit steps do not log again.
        if (value != SetupViewModel.SetupStep.KIT_V2 &&
            (model.v2K3Bytes != null || model._k3Hex.value.isNotEmpty())
        ) {
            model.v2K3Bytes?.fill(0)
            model.v2K3Bytes = null
            model._k3Hex.value = ""
            PvLog.log("SESSION", "b304: К3 покинул видимость Kit (шаг=${value.name}) — затёрт")
        }
        // An existing hex value is kept; derivation needs an empty slot and a non-blank mnemonic.
        if (value == SetupViewModel.SetupStep.KIT_V2 &&
            model._vaultMode.value == 4 &&
            model._k3Hex.value.isEmpty() &&
            model._mnemonic.value.isNotBlank()
        ) {
            try {
                val mb = model._mnemonic.value.toByteArray(Charsets.UTF_8)
                val seed64 = ByteArray(64)
                // Only a zero return counts as success; any other value leaves the slot empty,
                // with no log line.
                if (NativeBridge.pvBip39ToSeed(mb, seed64) == 0) {
                    val k1c = MoneroConfigPublisher.canonicalSeed32(seed64)
                    // Each byte becomes two lowercase hex digits, for example 10 gives "0a" and -1
                    // gives "ff".
                    model._k3Hex.value = k1c.joinToString("") { "%02x".format(it) }
                    k1c.fill(0)
                    PvLog.log(
                        "SESSION",
                        "b328: К3-слот Ф4 восстановлен из К1 для комплекта",
                    )
                }
                MemoryGuard.zeroize(mb)
                MemoryGuard.zeroize(seed64)
            } catch (e: Exception) {
                PvLog.log(
                    "SESSION-ERR",
                    "b328: К3 Ф4 для комплекта не восстановлен: ${e.message ?: "?"}",
                )
            }
        }
    }
}

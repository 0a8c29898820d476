/*
 * Restores a vault from a hex K3 key and the vault address. Native code derives spend and view
 * keys from K3 and rebuilds the address, which must match before any network call. K3 then gives
 * k2eff and a second secret that drive a node scan from the entered height, with progress reported
 * through _recoveryStatus and _recoveryProgress. The found JSON becomes a full or brief
 * VaultConfig, and its end of term is turned into unix time. A passed term parks the keys in
 * pending fields and goes to RESTORE_CLOSED; otherwise the keys are stored and the step becomes
 * CREATE_PIN.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application
import org.json.JSONObject
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.PvScanCheckpoint
import top.mirovo.security.RecoveryDraftStore
import top.mirovo.security.VaultConfig
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroConfigScanner
import top.mirovo.security.monero.MoneroRpcClient
import top.mirovo.security.monero.PvAccessCanon

/**
 * Восстановление через ключ доступа K3: ключи из K3 сверяются с адресом Хранилища,
 * затем от заданной высоты ищется опубликованная конфигурация. Если срок уже истёк —
 * переход в RESTORE_CLOSED, иначе ключи сохраняются и следующий шаг — CREATE_PIN.
 */
internal suspend fun SetupViewModel.restoreByK3(k3Hex: String, addr: String, s: Strings.Bundle, heightInput: Long) {
    // Two hex characters per byte, so "ab01" gives [0xAB, 0x01]; a non-hex character throws
    // NumberFormatException.
    val recoveryK3 = k3Hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    // адресная проверка ключа: чужой или битый K3 отсекается ещё до скана
    val spendKey = ByteArray(32)
    val viewKey = ByteArray(32)
    NativeBridge.pvMoneroDeriveSpendKey(recoveryK3, spendKey)
    NativeBridge.pvMoneroDeriveViewKey(recoveryK3, viewKey)
    val adrBuf = ByteArray(100)
    val adrN = NativeBridge.pvMoneroAddressFromKeys(spendKey, viewKey, adrBuf)
    // A count of zero or less means native address building failed, and that is treated like a
    // different address.
    val adrMismatch = adrN <= 0 || String(adrBuf, 0, adrN, Charsets.UTF_8) != addr
    MemoryGuard.zeroize(spendKey)
    MemoryGuard.zeroize(viewKey)
    if (adrMismatch) {
        recoveryK3.fill(0)
        throw Exception(s.recoveryK3ErrKeyAddress)
    }
    PvLog.log("RECOVERY", "b275 K3-restore: ключи К3 сошлись с адресом Хранилища (высота $heightInput)")
    // Both returned arrays are secret and are zero-filled on every path that reaches the end of
    // the function.
    val (recoveryK2Eff, recoveryM2Sp) = PvAccessCanon.deriveCanonK2(recoveryK3)
    val rpcV = MoneroRpcClient(
        MoneroConfigPublisher.daemonJsonRpcUrl("https://stagenode.example/monero-stagenet"),
        emptyList()
    )
    _recoveryStatus.value = s.scanStRecoveryScan
    _recoveryProgress.value = 10
    val result: MoneroConfigScanner.Found = try {
        PvAccessCanon.scanConfigFromHeight(recoveryK3, recoveryM2Sp, heightInput, rpcV,
            { scanned -> _recoveryStatus.value = "${s.scanStRecoveryScan} $scanned" })
    } catch (_: NoSuchElementException) {
        throw Exception(s.recoveryK3ErrNoCfg)
    } catch (_: MoneroConfigScanner.FoundNotDecrypted) {
        // найденная публикация не расшифровалась этим ключом
        throw Exception(s.recoveryK3ErrKeyAddress)
    }
    _recoveryStatus.value = s.recoveryStDecrypt
    val derivedConfig: VaultConfig
    val parsed = try {
        JSONObject(result.cfgJson)
    } catch (_: Exception) {
        null
    }
    // Keys "te" and "payout" mark a full config; "schema_version" alone marks a brief one; any
    // other JSON, or text that does not parse, is rejected.
    if (parsed != null && parsed.has("te") && parsed.has("payout")) {
        // полная конфигурация
        restoredPartial = false
        derivedConfig = VaultConfig.fromJson(result.cfgJson)
    } else if (parsed != null && parsed.has("schema_version")) {
        // краткая публикация: конфигурация собирается из неё и времени блока публикации
        restoredPartial = true
        val createdUnix = try {
            // A failed header fetch gives 0, which leaves the creation time unknown for
            // briefToVaultConfig.
            rpcV.getBlockHeader(result.height).optLong("timestamp", 0L)
        } catch (_: Exception) {
            0L
        }
        derivedConfig = briefToVaultConfig(parsed, createdUnix)
            .let { if (it.chainVersion < 15) it.copy(chainVersion = 15) else it }
        PvLog.log("RECOVERY", "b275 K3-restore: partial brief publication (pre-158; cv=" +
            "${parsed.optInt("cv", 15)}, term_sec=" +
            "${if (parsed.has("term_sec")) parsed.optLong("term_sec", 0L) else -1L}" +
            ")")
        if (!parsed.has("term_sec"))
            PvLog.log("RECOVERY", "b347 K3-restore: term_sec в конверте не опубликован (формат до b345) — te по сердцебиению (hb.years×365д), срок из цепи недоступен")
    } else {
        throw Exception(s.recoveryErrNoConfig)
    }
    // адрес Хранилища из конфигурации, если он есть, должен совпасть с введённым
    val configAddr = derivedConfig.vaultMoneroAddress.trim()
    if (configAddr.isNotEmpty() && configAddr != addr) {
        throw Exception(s.recoveryK3ErrKeyAddress)
    }
    _recoveryProgress.value = 85
    // дата создания из конфигурации, иначе — время блока публикации
    val resolvedCreatedAt = derivedConfig.createdAt.takeIf { it > 0 } ?: try {
        rpcV.getBlockHeader(result.height).optLong("timestamp", 0L)
    } catch (_: Exception) {
        0L
    }
    val now = System.currentTimeMillis() / 1000L
    // te не больше 1e9 — номер слота по 180 с, иначе — unix-время окончания срока
    val teUnix = if (derivedConfig.te > 0L) {
        if (restoredPartial) {
            if (derivedConfig.te <= 1_000_000_000L) 0L else derivedConfig.te
        } else if (derivedConfig.termSec > 0L && resolvedCreatedAt > 0L) {
            resolvedCreatedAt + derivedConfig.termSec
        } else if (derivedConfig.te <= 1_000_000_000L) {
            (derivedConfig.te - now / 180L) * 180L + now
        } else {
            derivedConfig.te
        }
    } else 0L
    // Zero means the end of term is unknown, and the restore continues as if it had not expired.
    if (teUnix > 0L && now > teUnix) {
        restoredConfig = derivedConfig
        restoredPubTxid = result.txid
        restoredPubHeight = result.height
        restoredCreatedAt = resolvedCreatedAt
        _restoreFromBC.value = true
        // срок истёк: K3 и копия k2eff остаются в сессии для закрытого восстановления
        pendingRestoreSeed32 = recoveryK3
        pendingRestoreK2eff = recoveryK2Eff.copyOf()
        recoveryM2Sp.fill(0)
        recoveryK2Eff.fill(0)
        RecoveryDraftStore.clear(getApplication<Application>())
        PvScanCheckpoint.clear(getApplication<Application>())
        _restoreClosedTermEnd.value = teUnix
        _recoveryProgress.value = 100
        _step.value = SetupViewModel.SetupStep.RESTORE_CLOSED
        PvLog.log("RECOVERY", "b339 K3-restore: закрыто по сроку — честная дата " +
            "(te_slot=${derivedConfig.te}, te_unix=$teUnix, mode=${derivedConfig.mode}, " +
            "cv=${derivedConfig.chainVersion}) — RESTORE_CLOSED")
        return
    }
    keyRetriever.storeEncryptedKeys(recoveryK3, recoveryK2Eff)
    restoredConfig = derivedConfig
    recoverySeed = recoveryK3
    // The previous k2Bytes is wiped before it is replaced by a copy, since recoveryK2Eff is
    // zero-filled a few lines later.
    k2Bytes?.fill(0)
    k2Bytes = recoveryK2Eff.copyOf()
    restoredPubTxid = result.txid
    restoredPubHeight = result.height
    restoredCreatedAt = resolvedCreatedAt
    _restoreFromBC.value = true
    recoveryM2Sp.fill(0)
    recoveryK2Eff.fill(0)
    RecoveryDraftStore.clear(getApplication<Application>())
    PvScanCheckpoint.clear(getApplication<Application>())
    _recoveryProgress.value = 100
    PvLog.log("RECOVERY", "b275 K3-restore: конфиг расшифрован (mode=${derivedConfig.mode}, " +
        "cv=${derivedConfig.chainVersion}, наследников=${derivedConfig.heirCount}, pub=${result.height}, " +
        "tx=${result.txid.take(12)}\u2026) \u2014 CREATE_PIN")
    // The session is restored before the step changes to CREATE_PIN.
    restoreSessionAfterSetup()
    _step.value = SetupViewModel.SetupStep.CREATE_PIN
}

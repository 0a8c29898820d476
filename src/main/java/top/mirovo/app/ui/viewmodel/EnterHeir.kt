/*
 * Admits an heir to a vault: keys derived from seed32 must reproduce vaultAddr, then the vault
 * config is found on chain from the given height and decrypted. The heir is located in the config
 * by ownAddr, and a session is built from that heir's entry plus the config's payout fields. The
 * session is saved under cleanPin and made active, so unlockSession can later reload it with the
 * same PIN.
 */
package top.mirovo.app.ui.viewmodel

import android.app.Application

import java.util.NoSuchElementException

import kotlin.collections.getOrNull
import kotlin.text.take
import kotlin.text.trim

import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.VaultConfig
import top.mirovo.security.heir.HeirSessionStore
import top.mirovo.security.monero.MoneroConfigScanner
import top.mirovo.security.monero.PvAccessCanon
import top.mirovo.security.payout.PayoutCalculator

/**
 * Вход наследника: проверка адреса по ключам К3 → поиск конфига → сессия
 * (сохраняется под PIN), обнуление ключей.
 */
internal suspend fun HeirVaultViewModel.enterHeir(
    seed32: ByteArray,
    vaultAddr: String,
    height: Long,
    k3: String,
    ownAddr: String,
    cleanPin: String
) {
    // Проверка: ключи К3 дают адрес Хранилища.
    val (spend, view) = HeirSessionStore.deriveSpendView(seed32)
    val derived = HeirSessionStore.addressFromKeys(spend, view)
    // Spend and view keys are wiped before the comparison, so they are cleared even when the
    // address check below throws.
    MemoryGuard.zeroize(spend); MemoryGuard.zeroize(view)
    if (derived != vaultAddr) throw IllegalStateException(str().heirEntryErrKeyAddress)
    PvLog.log("HEIR-ENTRY", "ключи К3 сошлись с адресом Хранилища (высота $height)")

    // Скан конфига от выбранной высоты.
    val (k2, r2) = PvAccessCanon.deriveCanonK2(seed32)
    // Shows the plain searching text until enterScanProgress adds scanned/total block counts.
    _state.value = _state.value.copy(statusText = str().heirEntrySearching)
    // Only the not-found and found-but-undecryptable outcomes are mapped to the no-config message.
    val res = try {
        PvAccessCanon.scanConfigFromHeight(
            seed32, r2, height = height, onProgress = enterScanProgress()
        ) as MoneroConfigScanner.Found
    } catch (e: NoSuchElementException) {
        throw IllegalStateException(str().heirEntryErrNoCfg)
    } catch (e: MoneroConfigScanner.FoundNotDecrypted) {
        throw IllegalStateException(str().heirEntryErrNoCfg)
    }
    val cfg = VaultConfig.fromJson(res.cfgJson)
    if (cfg.cfgVaultAddrCheck(vaultAddr)) {
        throw IllegalStateException(str().heirEntryErrKeyAddress)
    }
    // Only the config side is trimmed; if several heirs match, the first one wins.
    val myIdx = cfg.heirs.indexOfFirst { it.moneroAddress.trim() == ownAddr }
    if (myIdx < 0) throw IllegalStateException(str().heirEntryErrNotHeir)
    val my = cfg.heirs[myIdx]
    // creatorBp is the entry at index heirCount, one past the heirs, e.g. heirCount 2 reads index
    // 2; a shorter list or an owner who does not receive gives 0.
    val heirMyShareBp = if (cfg.ownerReceives == 1 && cfg.heirCount > 0)
        PayoutCalculator.regularBps(
            cfg.heirCount, true, cfg.heirsScheme, cfg.heirsPercent
        ).getOrNull(cfg.heirCount) ?: 0
    else 0
    val session = HeirSessionStore.HeirSession(
        vaultAddress = vaultAddr, pubHeight = res.height, pubTxid = res.txid,
        k3Hex = k3, ownAddress = ownAddr, heirIndex = myIdx, heirName = my.name,
        heirBp = my.proportionBp, cfgMode = cfg.mode, cfgTe = cfg.te,
        cfgNp = cfg.np, cfgPi = cfg.pi, cfgPt = cfg.payoutType,
        cfgPp = cfg.payoutPercent, cfgOrr = cfg.ownerReceives,
        cfgHs = cfg.heirsScheme,
        cfgHp = cfg.heirsPercent, cfgHeirCount = cfg.heirCount,
        creatorBp = heirMyShareBp,
        cfgVaultAddr = cfg.vaultMoneroAddress,
        cfgPayoutAddress = cfg.payoutAddress,
        chainVersion = cfg.chainVersion
    )
    HeirSessionStore.save(getApplication<Application>(), cleanPin, session)
    HeirSessionStore.activate(session)
    // Canonical K2 material is wiped only after the session has been saved.
    k2.fill(0); r2.fill(0)
    PvLog.log(
        "HEIR-ENTRY",
        "конфиг расшифрован: mode=${cfg.mode}, наследников=${cfg.heirCount}, " +
            "моя доля=${my.proportionBp} bp, pub=${res.height}, tx=${res.txid.take(12)}…"
    )
}

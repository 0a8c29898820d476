/*
 * Restores a vault by turning the entered mnemonic and K2 key into key material, finding the
 * published config on the Monero chain and handing the result to SetupViewModel. run() goes in a
 * fixed order: it checks K2, derives the 64-byte seed natively, fetches the chain tip with
 * retries, scans forward or in reverse from a checkpoint it can resume, reads the block timestamp,
 * parses a full or brief config, stores keys and then moves to PIN creation. All inputs and
 * results live in the view model's fields and flows. Progress is set to 10, 20, then the scanner's
 * values, then 85, 90 and 100.
 */
package top.mirovo.app.ui.viewmodel

import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.PvScanCheckpoint
import top.mirovo.security.RecoveryDraftStore
import top.mirovo.security.VaultConfig
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.MoneroConfigScanner
import top.mirovo.security.monero.MoneroRpcClient

/**
 * Keeps no state of its own; every input is read from viewModel and every result is written back
 * to it.
 */
internal class StartRecoveryCoroutine(private val viewModel: SetupViewModel) {

    /**
     * Throws an Exception with a localized message when K2 is bad, seed conversion fails or no
     * config is found. Throws PvNetUnavailableException when all five tip-height requests fail.
     */
    suspend fun run() {
        val recW = viewModel.recoveryK1Words()
        val recP = recW.map { it.lowercase(Locale.ROOT) }.joinToString(" ")
        // Exactly 25 words selects Monero mnemonic conversion; any other count goes to BIP39,
        // which reports its own error code.
        val recIsMonero25 = recW.size == 25
        // Сначала чистый hex K2, иначе весь текст без разделителей K1_WORD_SPLIT.
        val recK2Hex = viewModel.extractK2Hex(viewModel._recoveryK2Text.value)
            ?: viewModel.K1_WORD_SPLIT.replace(viewModel._recoveryK2Text.value.trim().lowercase(Locale.ROOT), "")
        // Accepts only 32 or 64 lowercase hex characters, which is 16 or 32 bytes. For example, 64
        // characters split by chunked(2) give 32 bytes.
        if ((recK2Hex.length != 32 && recK2Hex.length != 64) || !recK2Hex.all { it in '0'..'9' || it in 'a'..'f' })
            throw Exception(viewModel.str().recoveryK2Invalid)
        // Any earlier K2 buffer is zeroed before it is replaced.
        viewModel.k2Bytes?.fill(0); viewModel.k2Bytes = recK2Hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        viewModel._recoveryStatus.value = if (recIsMonero25) viewModel.str().recoveryStConvMonero else viewModel.str().recoveryStConvBip39
        viewModel._recoveryProgress.value = 10
        val recPB = recP.toByteArray(); val recSeed = ByteArray(64)
        PvLog.log("RECOVERY", "pvMoneroMnemonicToSeed/pvBip39ToSeed: mnemonicLen=${recPB.size}, words=${recW.size}, monero25=$recIsMonero25")
        val recRet = if (recIsMonero25) NativeBridge.pvMoneroMnemonicToSeed(recPB, recSeed) else NativeBridge.pvBip39ToSeed(recPB, recSeed)
        PvLog.log("RECOVERY", "seed conversion returned: $recRet")
        // Wiped before the return code is checked, so the mnemonic bytes are cleared on failure
        // too.
        MemoryGuard.zeroize(recPB)
        if (recRet != 0) throw Exception(if (recIsMonero25) viewModel.moneroMnemonicErrorMessage(recRet) else viewModel.bip39ErrorMessage(recRet, "BIP39 to seed"))
        viewModel._recoveryProgress.value = 20
        viewModel._recoveryStatus.value = viewModel.str().scanStRecoveryScan

        // Канонический 32-байтный сид для сканера.
        val canonS = MoneroConfigPublisher.canonicalSeed32(recSeed)
        val rpc = MoneroRpcClient(MoneroConfigPublisher.daemonJsonRpcUrl("https://vault-host.example/monero-stagenet"), emptyList())
        // Waits 3s, 6s, 9s and 12s after attempts 1 to 4, and not after the fifth. `last` is reset
        // on success, so the block throws only when all five attempts fail.
        val top = run {
            var last: Exception? = null
            var t = 0L
            // До 5 попыток, пауза между ними растёт на 3с с каждой попыткой.
            for (att in 1..5) {
                try { t = rpc.getTopBlockHeight(); last = null; break }
                catch (e: Exception) { last = e
                    PvLog.log("RECOVERY", "b194 top-height retry $att/5: ${e.message?.take(120)}")
                    if (att < 5) delay(3000L * att) }
            }
            last?.let { throw PvNetUnavailableException(it) }
            t
        }
        val scan = MoneroConfigScanner(rpc)
        // With top=1000, "1005" is kept, while "1011", "0" or "abc" become null, and null forces
        // reverse mode.
        val enteredHeight = viewModel._recoveryHeightText.value.trim().toLongOrNull()
            ?.takeIf { it in 1L..(top + 10L) }
        // Высота вне 1..top+10 отбрасывается; непустой отброшенный ввод пишем в лог.
        if (enteredHeight == null && viewModel._recoveryHeightText.value.isNotBlank())
            PvLog.log("RECOVERY", "b236: высота комплекта отклонена клампом 1..${top + 10L}: ${viewModel._recoveryHeightText.value.take(16)}")
        val reverse = viewModel._recoveryReverse.value
        // The canonical K2 is used only for the fingerprint and then zeroed; the scanners get the
        // raw k2Bytes.
        val recK2 = MoneroConfigPublisher.canonicalK2(viewModel.k2Bytes!!)
        val recFp = PvScanCheckpoint.fingerprint(canonS, recK2)
        recK2.fill(0)
        // The mode string must match the scan that runs below, so a checkpoint saved by one
        // direction is never resumed by the other.
        val recCpMode = if (!reverse && enteredHeight != null) "forward" else "reverse"
        val resumeCp = PvScanCheckpoint.load(viewModel.getApplication(), recFp, recCpMode)?.let {
            PvLog.log("RECOVERY", "b179 resume: чекпоинт mode=$recCpMode tip0=${it.tip0} cursor=${it.cursor} scanned=${it.scanned} — продолжаю с курсора, не с вершины")
            MoneroConfigScanner.ScanCheckpoint(it.tip0, it.cursor, it.scanned)
        } ?: run { PvLog.log("RECOVERY", "b179: действующего чекпоинта нет — скан с нуля"); null }
        val onCp: suspend (MoneroConfigScanner.ScanCheckpoint) -> Unit = { cp ->
            PvScanCheckpoint.save(viewModel.getApplication(), recFp, recCpMode, cp.tip0, cp.cursor, cp.scanned)
        }
        PvLog.log("RECOVERY", "monero scan: tip=$top (top block), mode=$recCpMode, height=$enteredHeight")
        // Forward scan runs only when reverse was not requested and a height inside the accepted
        // range was entered.
        val found = if (!reverse && enteredHeight != null)
            try {
                scan.scan(enteredHeight, top, canonS, viewModel.k2Bytes!!, { progress ->
                    viewModel._recoveryProgress.value = progress
                }, resume = resumeCp, onCp = onCp)
            } catch (e: Exception) {
                // Forward-скан не нашёл или не расшифровал конфиг — повторяем reverse-сканом от вершины.
                if (e is NoSuchElementException || e is MoneroConfigScanner.FoundNotDecrypted) {
                    PvLog.log("RECOVERY", "b320: forward-промах (${e.message?.take(120)}) — авто-фолбэк: reverse-лестница от вершины")
                    viewModel._recoveryStatus.value = viewModel.str().recoveryFallback
                    // The fallback reverse scan starts fresh down to height 1 and saves its
                    // checkpoints under "reverse", because recCpMode is "forward" on this path.
                    // Other exceptions propagate.
                    scan.scanReverse(top, canonS, viewModel.k2Bytes!!, 1L, { progress ->
                        viewModel._recoveryProgress.value = progress
                    }, onCp = { cp ->
                        PvScanCheckpoint.save(viewModel.getApplication(), recFp, "reverse", cp.tip0, cp.cursor, cp.scanned)
                    })
                }
                else throw e
            }
        else
            scan.scanReverse(top, canonS, viewModel.k2Bytes!!, enteredHeight ?: 1L, { progress ->
                viewModel._recoveryProgress.value = progress
            }, resume = resumeCp, onCp = onCp)
        canonS.fill(0)
        PvLog.log("RECOVERY", "pvcf found: txid=${found.txid}, height=${found.height}, cfg=${found.cfgJson.length}B")
        viewModel.restoredPubTxid = found.txid
        viewModel.restoredPubHeight = found.height
        // created_at = timestamp блока публикации; если блок недоступен — 0.
        try {
            val header = rpc.getBlockHeader(found.height)
            // Stays 0 when the header has no timestamp field.
            viewModel.restoredCreatedAt = header.optLong("timestamp", 0L)
        } catch (e: Exception) {
            PvLog.log("RECOVERY", "created_at: блок ${found.height} недоступен (${e.message}) — Dashboard доберёт по сети")
            viewModel.restoredCreatedAt = 0L
        }
        viewModel._recoveryProgress.value = 85
        viewModel._recoveryStatus.value = viewModel.str().recoveryStDecrypt

        // Unparseable text becomes null, which then fails the schema_version check and ends in
        // recoveryErrNoConfig.
        val json = try { JSONObject(found.cfgJson) } catch (e: Exception) { null }
        // Полный конфиг несёт te и payout; иначе — краткая публикация (schema_version) и частичное восстановление.
        val config: VaultConfig
        // For example, {"schema_version":1} takes the partial path, while JSON with both te and
        // payout is parsed by VaultConfig.fromJson.
        val payoutEmpty = json == null || !json.has("te") || !json.has("payout")
        if (payoutEmpty) {
            if (json == null || !json.has("schema_version"))
                throw Exception(viewModel.str().recoveryErrNoConfig)
            viewModel.restoredPartial = true
            config = viewModel.briefToVaultConfig(json, viewModel.restoredCreatedAt)
            PvLog.log("RECOVERY", "partial restore: brief publication (pre-158), createdUnix=${viewModel.restoredCreatedAt} — heir data absent on-chain")
        } else {
            viewModel.restoredPartial = false
            config = VaultConfig.fromJson(found.cfgJson)
            // The block timestamp wins; the config's createdAt is used only when the header lookup
            // left 0.
            if (config.createdAt > 0 && viewModel.restoredCreatedAt == 0L) {
                viewModel.restoredCreatedAt = config.createdAt
                PvLog.log("RECOVERY", "created_at из конфига БЧ: ${viewModel.restoredCreatedAt}")
            }
        }
        viewModel._recoveryProgress.value = 90
        PvLog.log("RECOVERY", "restore parsed: mode=${config.mode}, heirs=${config.heirCount}, partial=${viewModel.restoredPartial}")
        viewModel._recoveryStatus.value = if (viewModel.restoredPartial) viewModel.str().recoveryStKeysRestoredPartial else viewModel.str().recoveryStKeysRestored
        // recoverySeed holds this same array, so the seed is handed on here instead of being
        // zeroed.
        viewModel.keyRetriever.storeEncryptedKeys(recSeed, viewModel.k2Bytes!!); viewModel._recoveryProgress.value = 100
        viewModel.restoredConfig = config
        viewModel.recoverySeed = recSeed
        viewModel._restoreFromBC.value = true
        viewModel.restoreSessionAfterSetup()
        // Успех — черновик и чекпоинт скана больше не нужны.
        RecoveryDraftStore.clear(viewModel.getApplication())
        // Cleared only after restoreSessionAfterSetup; if any earlier step fails, the draft and
        // checkpoint stay for the next attempt.
        PvScanCheckpoint.clear(viewModel.getApplication())
        // Moving to CREATE_PIN is the last step and happens only when every step above succeeded.
        viewModel._step.value = SetupViewModel.SetupStep.CREATE_PIN
    }
}

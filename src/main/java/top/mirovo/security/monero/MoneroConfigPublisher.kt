/*
 * Connects the vault code to the native MCFG and Monero routines in NativeBridge and to two HTTPS
 * endpoints, and turns byte buffers and JSON status strings into Kotlin result types. The native
 * calls share one pattern: inputs become UTF-8 bytes, a fixed-size output buffer is passed in, the
 * returned int is either a length or a non-positive code, and the buffer is parsed as a JSON
 * object whose `ok` flag selects success or failure. A publish runs canonicalSeed32/canonicalK2,
 * then buildEnvelope or buildEnvelopeJson, then publishBuild or publishBuildKeys, then
 * publishRelay with the returned hex. Funds are read either by a native scan or by
 * fundsStatusViaServer. The only mutable state is lastGoodFunds, a concurrent map that can be read
 * and written from any thread.
 */
package top.mirovo.security.monero

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog

/**
 * Monero MCFG service.
 *
 * Thin wrappers around the native MCFG functions in [NativeBridge] (ABI check,
 * envelope build, publish build/relay, funds scan, close quote/execute) with
 * marshalling only, plus the HTTP clients for the server-side funds status and
 * tx check. Key copies and mnemonic bytes handed to native code are zeroized
 * after the call.
 */
object MoneroConfigPublisher {

    /** Expected ABI version of the MCFG native symbols (pvMcfgAbi() == 2). */
    const val ABI_VERSION = 2L

    const val VCB_PAYLOAD_LIMIT = 918

    // --------------------------------------------------------------------
    // Monero networks. The net is derived from the first character of the
    // address: 4/8 = mainnet, 9 = testnet, 5/7 = stagenet. A default daemon
    // exists only for stagenet.
    // --------------------------------------------------------------------
    const val NET_STAGENET = 0
    /**
     * These codes are the `net` int passed to publishBuildKeys and publishRelay, and
     * netCodeFromAddress returns them.
     */
    const val NET_MAINNET = 1
    const val NET_TESTNET = 2

    /**
     * daemonForNet returns this for stagenet. closeQuote, closeExecute and closeExecuteV2 also
     * pass it as the daemon whatever the network.
     */
    const val DEFAULT_DAEMON = "https://vault-service.example/monero-stagenet"

    /** net by address byte (deterministic Monero network detection). */
    fun netCodeFromAddress(addr: String): Int? {
        // Leading whitespace is skipped, so a pasted "  4..." still resolves to mainnet. An empty
        // or all-whitespace string yields null.
        val c = addr.firstOrNull { !it.isWhitespace() } ?: return null
        // Only the first significant character is examined and the rest of the address is not
        // validated here. Any string starting with '9' counts as testnet, and an unknown leading
        // character gives null.
        return when (c) {
            '4', '8' -> NET_MAINNET
            '9' -> NET_TESTNET
            '5', '7' -> NET_STAGENET
            else -> null
        }
    }

    /** Default daemon for the net: only stagenet has one, other nets get null. */
    fun daemonForNet(net: Int): String? = when (net) {
        // Mainnet, testnet and unknown codes all get null, so callers on those nets must supply a
        // daemon URL themselves.
        NET_STAGENET -> DEFAULT_DAEMON
        else -> null
    }

    // --------------------------------------------------------------------
    // Last good balance per envelope key (in memory), with the time it was
    // recorded.
    // --------------------------------------------------------------------
    private val lastGoodFunds = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Long>>()

    /**
     * Stores the pair (total, current time in ms) and overwrites any earlier entry for the key, so
     * a later call refreshes the age even when the amount is unchanged.
     */
    fun rememberGoodFunds(envelopeKey: String, totalPiconero: Long) {
        // Blank keys and zero or negative totals are ignored, so an empty or failed scan never
        // replaces a remembered real balance with zero.
        if (envelopeKey.isBlank() || totalPiconero <= 0L) return
        lastGoodFunds[envelopeKey] = totalPiconero to System.currentTimeMillis()
    }

    /** Last REAL balance of the envelope if it is not older than maxAgeMs, otherwise null. */
    fun recentGoodFunds(envelopeKey: String, maxAgeMs: Long = 6 * 60 * 60 * 1000L): Long? {
        // An unknown key returns null at once; otherwise the stored pair is split into the total
        // and the time it was recorded.
        val (total, at) = lastGoodFunds[envelopeKey] ?: return null
        // Age is measured on the wall clock and the bound is inclusive. With the default 6 h
        // window (21 600 000 ms), an entry recorded at t and read at t + 21 600 000 still counts,
        // and one ms later it gives null. A stale entry stays in the map.
        return if (System.currentTimeMillis() - at <= maxAgeMs) total else null
    }

    /** Result of a successful publish build. */
    data class BuildResult(
        val txid: String,
        val txHex: String,
        val feeAtomic: Long,
        val weight: Long,
        val address: String,
    )

    /** One incoming output from the funds-status response. */
    data class FundsIncoming(
        val amountPiconero: Long,
        val block: Long,
        val confirmations: Long,
        val mature: Boolean,
        val etaMin: Long,
        /** Self-transfer flag (`self` in the response). */
        val selfTransfer: Boolean = false,
        /** Key-image status of the output (`ki_status`). */
        val kiStatus: Int = 0,
        /** Key-image reference of the output (`ki_ref`). */
        val kiRef: String = "",
    )

    /** Funds status of the vault keys. */
    data class FundsStatus(
        val height: Long,
        val unlockedPiconero: Long,
        val lockedPiconero: Long,
        val blocksToUnlock: Long,
        val incoming: List<FundsIncoming>,
        /** Whether key images were checked. */
        val kiChecked: Boolean = false,
        /** Amount spent in confirmed blocks. */
        val spentPiconero: Long = 0,
        /** Amount spent by transactions still in the mempool. */
        val mempoolSpentPiconero: Long = 0,
    )

    /** Result of a close quote. */
    data class CloseQuote(
        val ok: Boolean,
        val inAtomic: Long = 0L,
        val feeAtomic: Long = 0L,
        val inputs: Int = 0,
        val lockedAtomic: Long = 0L,
        val kiChecked: Boolean = false,
        val spentAtomic: Long = 0L,
        val mempoolAtomic: Long = 0L,
        val error: String? = null,
        val kind: String? = null,
    )

    /** Result of a close execution. */
    data class CloseExec(
        val ok: Boolean,
        val txid: String? = null,
        val txHex: String? = null,
        val inAtomic: Long = 0L,
        val paidAtomic: Long = 0L,
        val feeAtomic: Long = 0L,
        val changeAtomic: Long = 0L,
        val kiChecked: Boolean = false,
        val spentAtomic: Long = 0L,
        val mempoolAtomic: Long = 0L,
        val error: String? = null,
    )

    /** Server verdict on a transaction id. */
    data class TxCheckVerdict(
        val found: Boolean,
        val missed: Boolean,
        val detail: String,
    )

    /** Heir entry of the brief JSON. */
    data class VcbHeir(
        val id: Int,
        val sharePct: Int,
        val name: String,
        val k2HintHex: String,
    )

    /**
     * kind carries the category from the native or server status, such as "codec", "relay",
     * "network" or "seed". It is null for marshalling and JSON-parse failures, so callers can
     * branch without parsing the message.
     */
    class PublishException(message: String, val kind: String?) : Exception(message)

    /** Server rate limit; retry after [retryAfterSec] seconds. */
    class RateLimitException(val retryAfterSec: Long) :
        Exception("rate limit, retry in ${retryAfterSec}s")

    /** True when the native MCFG ABI is reachable and has the expected version. */
    fun abiOk(): Boolean = try {
        // The native call may throw if the library or symbol cannot be linked; the catch turns any
        // Throwable, including linkage errors, into false.
        val abi = NativeBridge.pvMcfgAbi()
        // A mismatch is only logged here; the return value comes from the comparison below.
        if (abi != ABI_VERSION) {
            PvLog.log("MCFG-ERR", "abiOk: pvMcfgAbi()=$abi, ожидалось 2")
        }
        abi == ABI_VERSION
    } catch (e: Throwable) {
        PvLog.log("MCFG-ERR", "abiOk: throwable ${e.javaClass.name}: ${e.message ?: ""}")
        false
    }

    /** A v2 seed is used as-is, any other seed is hashed with SHA-256. */
    fun canonicalSeed32(k1Seed: ByteArray): ByteArray =
        if (PvKeySchemeV2.isV2Seed(k1Seed)) k1Seed.copyOf()
        else java.security.MessageDigest.getInstance("SHA-256").digest(k1Seed)

    /** Size of the VCB built from cfgJson (native). */
    fun vcbSize(cfgJson: String): Int =
        NativeBridge.pvMcfgVcbSize(cfgJson.toByteArray(Charsets.UTF_8))

    /** A 32-byte k2 is used as-is, anything else is hashed with SHA-256. */
    fun canonicalK2(k2: ByteArray): ByteArray {
        // A copy is returned, never the input itself, so buildEnvelope can zeroize the result
        // without wiping the caller's key. Any other length, including empty, is hashed to 32
        // bytes, so native code always gets exactly 32 bytes.
        if (k2.size == 32) return k2.copyOf()
        return java.security.MessageDigest.getInstance("SHA-256").digest(k2)
    }

    /** cfgJson → binary VCB envelope (native). prevHash/prevHeight link to the previous envelope. */
    fun buildEnvelope(
        seed32: ByteArray,
        k2: ByteArray,
        cfgJson: String,
        prevHash: ByteArray? = null,
        prevHeight: Long = 0L,
    ): ByteArray {
        // Unlike k2, seed32 is passed through unchanged and is not zeroized here; canonicalSeed32
        // is how a 32-byte seed is obtained from a k1 seed.
        val cfgBytes = cfgJson.toByteArray(Charsets.UTF_8)
        // Fixed 4096-byte output buffer. The native function returns the number of bytes written,
        // or zero or a negative code on failure.
        val out = ByteArray(4096)
        // The canonical copy is made before the try, and the finally wipes it whether the native
        // call succeeds, returns an error code or throws.
        val k2c = canonicalK2(k2)
        try {
            // The third argument is always null here. prevHash may be null for a first envelope,
            // in which case prevHeight defaults to 0.
            val n = NativeBridge.pvMcfgEnvelopeBuildVcb(
                seed32, k2c, null, cfgBytes, prevHash, prevHeight, out,
            )
            // Any non-positive return becomes kind "codec" with the raw code in the message, e.g.
            // a return of -3 gives "envelope_build_vcb failed (-3)".
            if (n <= 0) {
                throw PublishException("envelope_build_vcb failed ($n)", "codec")
            }
            // Only the first n bytes are returned; the rest of the buffer is dropped.
            return out.copyOf(n)
        } finally {
            MemoryGuard.zeroize(k2c)
        }
    }

    /** Same as [buildEnvelope], but builds the JSON envelope form. */
    fun buildEnvelopeJson(
        seed32: ByteArray,
        k2: ByteArray,
        cfgJson: String,
        prevHash: ByteArray? = null,
        prevHeight: Long = 0L,
    ): ByteArray {
        val cfgBytes = cfgJson.toByteArray(Charsets.UTF_8)
        // The JSON form gets a larger 8192-byte buffer than the binary VCB form. Otherwise the
        // contract matches buildEnvelope: a length or a non-positive code, and the k2 copy is
        // wiped in finally.
        val out = ByteArray(8192)
        val k2c = canonicalK2(k2)
        try {
            val n = NativeBridge.pvMcfgEnvelopeBuildJson(
                seed32, k2c, null, cfgBytes, prevHash, prevHeight, out,
            )
            if (n <= 0) {
                throw PublishException("envelope_build_json failed ($n)", "codec")
            }
            return out.copyOf(n)
        } finally {
            MemoryGuard.zeroize(k2c)
        }
    }

    /**
     * Builds the publish transaction from the mnemonic. The mnemonic bytes are
     * zeroized via MemoryGuard after the native call.
     */
    fun publishBuild(
        daemonUrl: String,
        mnemonic: String,
        envelope: ByteArray,
        amount: Long = 0L,
        priority: Long = 2L,
    ): BuildResult {
        // Only this byte copy can be wiped; the mnemonic String itself stays on the heap. The
        // finally clears the copy even if the native call throws.
        val mnemBytes = mnemonic.toByteArray(Charsets.UTF_8)
        // The 64 KiB buffer receives the JSON status, which includes the full transaction hex.
        val out = ByteArray(65536)
        val statusLen = try {
            // Unlike publishBuildKeys, which passes scanFrom in the slot after amount, both slots
            // after amount are fixed at 0 here.
            NativeBridge.pvMcfgPublishBuild(
                daemonUrl.toByteArray(Charsets.UTF_8), mnemBytes, envelope,
                amount, 0L, 0L, priority, out,
            )
        } finally {
            MemoryGuard.zeroize(mnemBytes)
        }
        // statusLen is either a length or an error code. parsePublishStatus interprets it and
        // either returns a BuildResult or throws PublishException.
        return parsePublishStatus(statusLen, out, "publish_build")
    }

    /** Same as [publishBuild], from spend/view keys; the key copies are zeroized after the native call. */
    fun publishBuildKeys(
        daemonUrl: String,
        spendKey: ByteArray,
        viewKey: ByteArray,
        envelope: ByteArray,
        amount: Long = 0L,
        priority: Long = 2L,
        /** 0=stagenet, 1=mainnet, 2=testnet. */
        net: Int = NET_STAGENET,
        scanFrom: Long = 0L,
        feePiconero: Long = 0L,
        feeAddress: ByteArray = ByteArray(0),
    ): BuildResult {
        // The copies go to native code and are wiped in finally, so the caller's spendKey and
        // viewKey arrays are left intact.
        val spend = spendKey.copyOf()
        val view = viewKey.copyOf()
        val out = ByteArray(65536)
        val statusLen =
            try {
                // net takes one of the NET_* codes. feePiconero and feeAddress are passed through
                // as given, and feeAddress is an empty array by default.
                NativeBridge.pvMcfgPublishBuildKeys(
                    daemonUrl.toByteArray(Charsets.UTF_8), spend, view, envelope,
                    amount, scanFrom, 0L, priority, net, feePiconero, feeAddress, out,
                )
            } finally {
                MemoryGuard.zeroize(spend)
                MemoryGuard.zeroize(view)
            }
        return parsePublishStatus(statusLen, out, "publish_build_keys")
    }

    /**
     * For a positive statusLen, exactly that many bytes are decoded. For zero or any negative code
     * the whole buffer is decoded and trailing NULs are trimmed, so an error return can still
     * deliver the status text written into the buffer.
     */
    private fun parsePublishStatus(statusLen: Int, out: ByteArray, call: String): BuildResult {
        val end = if (statusLen > 0) statusLen else out.size
        val status = String(out, 0, end, Charsets.UTF_8).trimEnd('\u0000')
        // Only -100 and -1 count as marshalling failures. Other negative codes fall through and
        // are judged by the JSON in the buffer, so a native error can still carry its own kind and
        // message.
        if (statusLen == -100 || statusLen == -1) {
            throw PublishException("$call marshal failed ($statusLen)", null)
        }
        // A buffer that does not parse as a JSON object, such as one that was all NULs and trimmed
        // to empty, becomes a PublishException with a null kind and a preview of at most 160
        // characters.
        val obj = try {
            JSONObject(status)
        } catch (e: Exception) {
            // Control characters are shown as '?' in the preview.
            val preview = status.take(160).map {
                if (it < ' ') '?' else it
            }.joinToString(separator = "")
            throw PublishException("$call: некорректный JSON-статус (rc=$statusLen): [$preview]", null)
        }
        // A missing `ok` counts as failure. kind defaults to "unknown" and also prefixes the
        // message, e.g. {"ok":false,"kind":"fee","error":"low"} throws "fee: low" with kind "fee".
        if (!obj.optBoolean("ok", false)) {
            val kind = obj.optString("kind", "unknown")
            throw PublishException("$kind: ${obj.optString("error", "unknown")}", kind)
        }
        // txid and tx_hex are required: getString throws JSONException if either is absent, and it
        // propagates as is, not as a PublishException. fee_atomic is read through optString and
        // then parsed, so both string and numeric forms work and any non-numeric value becomes 0.
        return BuildResult(
            txid = obj.getString("txid"),
            txHex = obj.getString("tx_hex"),
            feeAtomic = obj.optString("fee_atomic", "0").toLongOrNull() ?: 0L,
            weight = obj.optLong("weight", 0L),
            address = obj.optString("address", ""),
        )
    }

    /** Relays the built transaction hex via the daemon; returns the txid. */
    fun publishRelay(daemonUrl: String, txHex: String, net: Int = NET_STAGENET): String {
        // Uses the same status protocol as parsePublishStatus, written inline: a 4096-byte buffer,
        // -100 and -1 as marshalling failures, and all other codes judged by the JSON in the
        // buffer.
        val out = ByteArray(4096)
        val n = NativeBridge.pvMcfgPublishRelay(
            daemonUrl.toByteArray(Charsets.UTF_8),
            txHex.toByteArray(Charsets.UTF_8),
            net,
            out,
        )
        val status = String(out, 0, if (n > 0) n else out.size, Charsets.UTF_8).trimEnd('\u0000')
        if (n == -100 || n == -1) throw PublishException("publish_relay marshal failed ($n)", null)
        val obj = try {
            JSONObject(status)
        } catch (e: Exception) {
            val preview = status.take(160).map {
                if (it < ' ') '?' else it
            }.joinToString(separator = "")
            throw PublishException("publish_relay: некорректный JSON-статус (rc=$n): [$preview]", null)
        }
        if (!obj.optBoolean("ok", false))
            // Every relay rejection gets kind "relay", whatever kind the native status reports.
            throw PublishException("relay: ${obj.optString("error", "unknown")}", "relay")
        // Returns the txid reported by the relay step; getString throws if it is absent.
        return obj.getString("txid")
    }

    /** Native funds scan of the vault keys against the daemon in the window scanFrom..scanTo. */
    fun fundsStatus(
        daemonUrl: String,
        spendKey: ByteArray,
        viewKey: ByteArray,
        scanFrom: Long = 0,
        scanTo: Long = 0,
    ): FundsStatus {
        // Log only. The budget is computed just for the message (30 for a scan from 0, otherwise
        // 120) and is not passed to native code.
        PvLog.log(
            "MCFG",
            "b233 native scan → node=$daemonUrl, window=$scanFrom..$scanTo, " +
                "budget=${if (scanFrom == 0L) 30 else 120} c (Rust, по окну)",
        )
        // 16 KiB buffer for the status JSON, which includes the incoming list.
        val out = ByteArray(16384)
        // Unlike publishBuildKeys, the caller's key arrays are passed directly and are not copied
        // or zeroized here.
        val n = NativeBridge.pvMcfgFundsStatus(
            daemonUrl.toByteArray(Charsets.UTF_8), spendKey, viewKey, scanFrom, scanTo, out,
        )
        // Same error-code convention as the publish calls: any other non-positive code leads to
        // parsing the whole trimmed buffer.
        if (n == -100 || n == -1) {
            throw PublishException("funds_status marshal failed ($n)", null)
        }
        val len = if (n > 0) n else out.size
        val status = String(out, 0, len, Charsets.UTF_8).trimEnd('\u0000')
        val obj = try {
            JSONObject(status)
        } catch (e: Exception) {
            val preview = status.take(160).map { if (it < ' ') '?' else it }.joinToString("")
            throw PublishException("funds_status: некорректный JSON-статус (rc=$n): [$preview]", null)
        }
        if (!obj.optBoolean("ok", false))
            // Failures carry the status kind, which defaults to "unknown", but the message prefix
            // is always "publish:".
            throw PublishException("publish: ${obj.optString("error", "unknown")}", obj.optString("kind", "unknown"))
        // Non-object entries in `incoming` are skipped, and each missing field falls back to 0,
        // false or empty. The mapping is the same as in parseFundsStatusJson, so a change to the
        // response shape must be made in both places.
        val list = mutableListOf<FundsIncoming>()
        obj.optJSONArray("incoming")?.let { arr ->
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                list.add(
                    FundsIncoming(
                        amountPiconero = e.optLong("amount_piconero", 0),
                        block = e.optLong("block", 0),
                        confirmations = e.optLong("confirmations", 0),
                        mature = e.optBoolean("mature", false),
                        etaMin = e.optLong("eta_min", 0),
                        selfTransfer = e.optBoolean("self", false),
                        kiStatus = e.optInt("ki_status", 0),
                        kiRef = e.optString("ki_ref", ""),
                    ),
                )
            }
        }
        // Absent totals default to 0, so an ok status with no other fields reads as an empty
        // result at height 0.
        return FundsStatus(
            height = obj.optLong("height", 0),
            unlockedPiconero = obj.optLong("unlocked_piconero", 0),
            lockedPiconero = obj.optLong("locked_piconero", 0),
            blocksToUnlock = obj.optLong("blocks_to_unlock", 0),
            incoming = list,
            kiChecked = obj.optBoolean("ki_checked", false),
            spentPiconero = obj.optLong("spent_piconero", 0),
            mempoolSpentPiconero = obj.optLong("mempool_spent_piconero", 0),
        )
    }

    /**
     * Server-side funds status in two phases:
     *  A) POST the view key and the vault address → balance/incoming/height;
     *  B) derive key images natively from the spend key for the returned outputs
     *     and POST them as `outs` → totals with key images checked.
     * If phase B fails (native error, rate limit, network) the phase A result is returned.
     */
    fun fundsStatusViaServer(
        spendKey: ByteArray,
        viewKey: ByteArray,
        scanFrom: Long,
        scanTo: Long,
    ): FundsStatus {
        // The address is derived natively into a 100-byte buffer. A non-positive length stops the
        // call with kind "seed" before any network request is made.
        val addrBuf = ByteArray(100)
        val addrLen = NativeBridge.pvMoneroAddressFromKeys(spendKey, viewKey, addrBuf)
        if (addrLen <= 0) {
            throw PublishException("publish: адрес хранилища не выведен (native)", "seed")
        }
        // The returned length bounds the decode, so unused buffer bytes are ignored; the buffer is
        // then cleared.
        val address = String(addrBuf, 0, addrLen, Charsets.UTF_8)
        addrBuf.fill(0)
        val payload = JSONObject()
        // Only the view key is sent in phase A, encoded as two lowercase hex digits per byte, e.g.
        // bytes 0x0a 0xff become "0aff". The spend key is never put in the payload; it is only
        // used locally to derive key images.
        payload.put("view", viewKey.joinToString("") { "%02x".format(it) })
        payload.put("address", address)
        payload.put("scan_from", scanFrom)
        payload.put("scan_to", scanTo)
        // Phase A runs outside the try below, so its RateLimitException or PublishException
        // reaches the caller. Only phase B failures are absorbed.
        val phaseA = fundsStatusPost(payload)
        try {
            val arr = phaseA.optJSONArray("incoming")
            // Phase B runs only when phase A returned outputs and the spend key is exactly 32
            // bytes; otherwise the phase A result is returned unchanged.
            if (arr != null && arr.length() > 0 && spendKey.size == 32) {
                val txKeys = mutableListOf<String>()
                val outKeys = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    val t = e.optString("t", "")
                    val p = e.optString("p", "")
                    // An entry is used only when both `t` and `p` are 64 hex characters (32 bytes
                    // each). Other entries are dropped, which keeps txKeys and outKeys aligned by
                    // index.
                    if (t.length == 64 && p.length == 64) {
                        txKeys.add(t)
                        outKeys.add(p)
                    }
                }
                if (txKeys.isNotEmpty()) {
                    // Each entry: 32 bytes of `t` followed by 32 bytes of `p`.
                    val pairs = ByteArray(txKeys.size * 64)
                    // Native code is expected to write one 32-byte key image per pair, in the same
                    // order as the pairs.
                    val images = ByteArray(txKeys.size * 32)
                    // The finally wipes both buffers on every path, including the early return
                    // after the second POST.
                    try {
                        for (i in txKeys.indices) {
                            val off = i * 64
                            hexToBytes(txKeys[i], pairs, off)
                            hexToBytes(outKeys[i], pairs, off + 32)
                        }
                        // rc 0 means success. Any other value skips phase B and falls back to the
                        // phase A result.
                        val rc = NativeBridge.pvMoneroKeyImages(spendKey, pairs, images)
                        if (rc == 0) {
                            val outs = JSONArray()
                            for (i in txKeys.indices) {
                                val sb = StringBuilder(64)
                                for (j in 0 until 32) {
                                    // Key image i occupies bytes i*32 through i*32+31 of images;
                                    // with two outputs, the second image starts at offset 32.
                                    sb.append("%02x".format(images[i * 32 + j]))
                                }
                                // Each `outs` entry is the pair [p, key image hex], so the server
                                // can match each image to an output it reported.
                                outs.put(JSONArray().put(outKeys[i]).put(sb.toString()))
                            }
                            // The same payload object is reused, so the second request repeats
                            // view, address and the scan window alongside `outs`.
                            payload.put("outs", outs)
                            // The phase B response fully replaces phase A. If this POST throws,
                            // the catch blocks below fall back to phase A.
                            return parseFundsStatusJson(fundsStatusPost(payload))
                        }
                        PvLog.log("MCFG", "b284: KI-натив rc=$rc — фаза B пропущена")
                    } finally {
                        pairs.fill(0)
                        images.fill(0)
                    }
                }
            }
        } catch (e: RateLimitException) {
            // A rate limit in phase B is logged and swallowed; the retry delay is not passed on to
            // the caller.
            PvLog.log("MCFG", "b284: фаза B (KI) — лимит сервера, возвращаю фазу A (ki_checked=false)")
        } catch (e: Exception) {
            // Any other exception, such as a JSONException or a native throw, is also swallowed
            // after logging the first 80 characters of its message.
            PvLog.log("MCFG", "b284: фаза B (KI) не удалась (${(e.message ?: "?").take(80)}) — фаза A")
        }
        // Reached when phase B was skipped or failed; kiChecked then comes from the phase A
        // response.
        return parseFundsStatusJson(phaseA)
    }

    /**
     * Returns the parsed body only for HTTP 200 with `ok` true. Every other outcome throws, and
     * finally always disconnects.
     */
    private fun fundsStatusPost(payload: JSONObject): JSONObject {
        val conn = URL(top.mirovo.security.PvEndpoint.resolve("https://vault-service.example/pv-funds-status")).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-PV-Token", "YOUR_FUNDS_STATUS_TOKEN")
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.doOutput = true
            // use closes the output stream after the body is written, before the response code is
            // read.
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; in that case the text is
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // 429 is checked before the generic handling. retry_after defaults to 60 and is
            // clamped to 15..3600, e.g. 5 becomes 15 and 7200 becomes 3600; an unparsable body
            // also gives 60.
            if (code == 429) {
                val parsed = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }
                throw RateLimitException((parsed?.optLong("retry_after", 60L) ?: 60L).coerceIn(15L, 3600L))
            }
            // A body that does not parse as a JSON object becomes kind "network", with up to 60
            // characters of the text and newlines flattened to spaces.
            val obj = try {
                JSONObject(text)
            } catch (e: Exception) {
                null
            } ?: throw PublishException(
                "publish: HTTP $code: не-JSON ответ (${text.take(60).replace('\n', ' ').trim()})",
                "network",
            )
            // Any 2xx code other than 200 also fails. The message uses the server's error text, or
            // "HTTP <code>" if there is none.
            if (code != 200 || !obj.optBoolean("ok", false)) {
                throw PublishException("publish: ${obj.optString("error", "HTTP $code")}", "network")
            }
            return obj
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Maps a response that fundsStatusPost has already accepted; it does not check `ok` itself.
     */
    private fun parseFundsStatusJson(o: JSONObject): FundsStatus {
        val list = mutableListOf<FundsIncoming>()
        o.optJSONArray("incoming")?.let { arr ->
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                list.add(
                    FundsIncoming(
                        amountPiconero = e.optLong("amount_piconero", 0),
                        block = e.optLong("block", 0),
                        confirmations = e.optLong("confirmations", 0),
                        mature = e.optBoolean("mature", false),
                        etaMin = e.optLong("eta_min", 0),
                        selfTransfer = e.optBoolean("self", false),
                        kiStatus = e.optInt("ki_status", 0),
                        kiRef = e.optString("ki_ref", ""),
                    ),
                )
            }
        }
        return FundsStatus(
            height = o.optLong("height", 0),
            unlockedPiconero = o.optLong("unlocked_piconero", 0),
            lockedPiconero = o.optLong("locked_piconero", 0),
            blocksToUnlock = o.optLong("blocks_to_unlock", 0),
            incoming = list,
            kiChecked = o.optBoolean("ki_checked", false),
            spentPiconero = o.optLong("spent_piconero", 0),
            mempoolSpentPiconero = o.optLong("mempool_spent_piconero", 0),
        )
    }

    /** Decodes hex into dst starting at off. */
    private fun hexToBytes(hex: String, dst: ByteArray, off: Int) {
        // Reads hex.length / 2 bytes, so an odd trailing character is ignored. dst must have room
        // from off onward; the 64-character checks in fundsStatusViaServer ensure each call fills
        // exactly one 32-byte slot.
        for (i in 0 until hex.length / 2) {
            val pos = i * 2
            // The first character gives the high nibble and the second the low nibble, e.g. "3f"
            // gives (3 shl 4) + 15 = 63.
            dst[off + i] = ((Character.digit(hex[pos], 16) shl 4) + Character.digit(hex[pos + 1], 16)).toByte()
        }
    }

    /** Asks the server whether the transaction was found; network errors become a verdict, not an exception. */
    fun txCheckViaServer(txid: String): TxCheckVerdict {
        // The txid is trimmed before sending, so pasted whitespace does not change the lookup.
        val req = JSONObject()
        req.put("txid", txid.trim())
        val body = req.toString().toByteArray(Charsets.UTF_8)
        val conn = URL(top.mirovo.security.PvEndpoint.resolve("https://vault-service.example/pv-tx-check")).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-PV-Token", "YOUR_TX_CHECK_TOKEN")
            conn.connectTimeout = 8000
            // The read timeout is 30 s here, against 15 s for the funds-status endpoint.
            conn.readTimeout = 30000
            conn.doOutput = true
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A non-JSON body throws here, and the catch turns it into a verdict whose detail is
            // the exception message.
            val obj = JSONObject(text)
            // Only HTTP 200 with ok true yields a server verdict. Any verdict other than "found"
            // or "missed", including a missing one, gives found=false and missed=false.
            if (code == 200 && obj.optBoolean("ok", false)) {
                val verdict = obj.optString("verdict", "unavailable")
                val sources = obj.optJSONArray("sources")?.length() ?: 0
                // The detail is the server text plus the number of sources, e.g. detail "in block"
                // with three sources gives "in block; sources=3".
                TxCheckVerdict(
                    verdict == "found",
                    verdict == "missed",
                    obj.optString("detail", "") + "; sources=" + sources,
                )
            } else {
                // Non-200 or not-ok responses keep the HTTP code in the detail, which tells them
                // apart from network failures.
                TxCheckVerdict(false, false, "HTTP $code " + obj.optString("error", ""))
            }
        } catch (e: Exception) {
            // A null exception message falls back to "network".
            TxCheckVerdict(false, false, e.message ?: "network")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Serialises the heights as a JSON array of integers, e.g. [100, 250] gives "[100,250]" and an
     * empty list gives "[]".
     */
    private fun blocksJsonOf(blocks: List<Long>): ByteArray =
        ("[" + blocks.joinToString(",") + "]").toByteArray(Charsets.UTF_8)

    /** Native fee quote for closing the outputs at the given blocks. */
    fun closeQuote(
        spendKey: ByteArray,
        viewKey: ByteArray,
        changeAddress: String,
        blocks: List<Long>,
        destsCount: Int,
    ): CloseQuote {
        // There is no daemon parameter; the quote always goes to DEFAULT_DAEMON.
        val out = ByteArray(16384)
        val n = NativeBridge.pvMoneroCloseQuote(
            DEFAULT_DAEMON.toByteArray(Charsets.UTF_8), spendKey, viewKey,
            changeAddress.toByteArray(Charsets.UTF_8), blocksJsonOf(blocks), destsCount, out,
        )
        // Unlike the publish functions, any non-positive code is a failure, and no exception is
        // thrown; the error text carries the raw code.
        if (n <= 0) {
            return CloseQuote(ok = false, error = "pvMoneroCloseQuote rc=$n")
        }
        // Only the first n bytes are decoded, so no NUL trimming is needed here.
        val status = String(out, 0, n, Charsets.UTF_8)
        val obj = try {
            JSONObject(status)
        } catch (e: Exception) {
            // A parse failure also returns ok=false, with the first 200 characters of the status
            // in the error.
            return CloseQuote(ok = false, error = "некорректный JSON: " + status.take(200))
        }
        // kind defaults to an empty string here, not "unknown" as in the publish path.
        if (!obj.optBoolean("ok", false)) {
            return CloseQuote(ok = false, error = obj.optString("error", "unknown"), kind = obj.optString("kind", ""))
        }
        // Missing amounts become 0 even when ok is true, so ok, not a nonzero amount, marks
        // success.
        return CloseQuote(
            ok = true,
            inAtomic = obj.optLong("in_atomic", 0L),
            feeAtomic = obj.optLong("fee_atomic", 0L),
            inputs = obj.optInt("inputs", 0),
            lockedAtomic = obj.optLong("locked_atomic", 0L),
            kiChecked = obj.optBoolean("ki_checked", false),
            spentAtomic = obj.optLong("spent_atomic", 0L),
            mempoolAtomic = obj.optLong("mempool_atomic", 0L),
        )
    }

    /** Native close of the outputs at the given blocks to destsJson. */
    fun closeExecute(
        spendKey: ByteArray,
        viewKey: ByteArray,
        changeAddress: String,
        blocks: List<Long>,
        destsJson: String,
    ): CloseExec {
        // destsJson is sent as UTF-8 without being parsed here. The native return value is the
        // status length or a non-positive code.
        val out = ByteArray(65536)
        val n = NativeBridge.pvMoneroCloseExecute(
            DEFAULT_DAEMON.toByteArray(Charsets.UTF_8), spendKey, viewKey,
            changeAddress.toByteArray(Charsets.UTF_8), blocksJsonOf(blocks),
            destsJson.toByteArray(Charsets.UTF_8), out,
        )
        // Non-positive codes become ok=false with the raw code; native error returns never raise
        // an exception here.
        if (n <= 0) {
            return CloseExec(ok = false, error = "pvMoneroCloseExecute rc=$n")
        }
        return parseCloseExec(String(out, 0, n, Charsets.UTF_8))
    }

    /** Same as [closeExecute], additionally passing the envelope, seed, k2 and mode to native code. */
    fun closeExecuteV2(
        spendKey: ByteArray,
        viewKey: ByteArray,
        changeAddress: String,
        blocks: List<Long>,
        destsJson: String,
        envelope: ByteArray,
        seed32: ByteArray,
        k2: ByteArray,
        mode: Int,
    ): CloseExec {
        // envelope, seed32 and k2 go to native code exactly as given: no canonicalK2, no copies
        // and no zeroizing, unlike buildEnvelope.
        val out = ByteArray(65536)
        val n = NativeBridge.pvMoneroCloseExecuteV2(
            DEFAULT_DAEMON.toByteArray(Charsets.UTF_8), spendKey, viewKey,
            changeAddress.toByteArray(Charsets.UTF_8), blocksJsonOf(blocks),
            destsJson.toByteArray(Charsets.UTF_8), envelope, seed32, k2, mode, out,
        )
        if (n <= 0) {
            return CloseExec(ok = false, error = "pvMoneroCloseExecuteV2 rc=$n")
        }
        return parseCloseExec(String(out, 0, n, Charsets.UTF_8))
    }

    /**
     * Both execute variants use this parser, so their results share one schema, and it never
     * throws.
     */
    private fun parseCloseExec(status: String): CloseExec {
        val obj = try {
            JSONObject(status)
        } catch (e: Exception) {
            return CloseExec(ok = false, error = "некорректный JSON: " + status.take(200))
        }
        // On failure only the error text is kept; a kind in the status is not copied into
        // CloseExec.
        if (!obj.optBoolean("ok", false)) {
            return CloseExec(ok = false, error = obj.optString("error", "unknown"))
        }
        // When ok is true but txid or tx_hex is absent, it becomes an empty string, not null.
        return CloseExec(
            ok = true,
            txid = obj.optString("txid", ""),
            txHex = obj.optString("tx_hex", ""),
            inAtomic = obj.optLong("in_atomic", 0L),
            paidAtomic = obj.optLong("paid_atomic", 0L),
            feeAtomic = obj.optLong("fee_atomic", 0L),
            changeAtomic = obj.optLong("change_atomic", 0L),
            kiChecked = obj.optBoolean("ki_checked", false),
            spentAtomic = obj.optLong("spent_atomic", 0L),
            mempoolAtomic = obj.optLong("mempool_atomic", 0L),
        )
    }

    /** Builds the brief config JSON (schema_version 2); optional fields are written only when set. */
    fun buildBriefJson(
        mode: Int,
        createdHeight: Long,
        heartbeatMode: String,
        heartbeatYears: Int,
        minPeriod: String,
        autoRecalc: Boolean,
        heirs: List<VcbHeir>,
        rules: String? = null,
        ownerAddrHash: String? = null,
        heirAddrHashes: List<String> = emptyList(),
        termSec: Long = 0L,
        lockSec: Long = 0L,
        payoutSec: Long = -1L,
        submode: Int = 0,
        chainVersion: Int = 0,
        createdAt: Long = 0L,
    ): String {
        val root = JSONObject()
        root.put("schema_version", 2)
        // Mode 1 is written as "F1"; every other value, including 0, becomes "F2".
        root.put("mode", if (mode == 1) "F1" else "F2")
        root.put("created_height", createdHeight)
        val heartbeat = JSONObject()
        heartbeat.put("mode", heartbeatMode)
        heartbeat.put("years", heartbeatYears)
        root.put("heartbeat", heartbeat)
        val payout = JSONObject()
        payout.put("min_period", minPeriod)
        payout.put("auto_recalc", autoRecalc)
        // A null or blank owner hash and null or empty rules are left out rather than written as
        // empty strings.
        if (!ownerAddrHash.isNullOrBlank()) payout.put("addr_hash", ownerAddrHash)
        if (!rules.isNullOrEmpty()) payout.put("rules", rules)
        root.put("payout", payout)
        // Numeric options are written only when they differ from their default: term_sec and
        // lock_sec when positive, payout_sec when zero or more (the default -1 omits it), sub when
        // nonzero, cv and created_at when positive. So payoutSec 0 is written but termSec 0 is
        // not.
        if (termSec > 0L) root.put("term_sec", termSec)
        if (lockSec > 0L) root.put("lock_sec", lockSec)
        if (payoutSec >= 0L) root.put("payout_sec", payoutSec)
        if (submode != 0) root.put("sub", submode)
        if (chainVersion > 0) root.put("cv", chainVersion)
        if (createdAt > 0L) root.put("created_at", createdAt)
        val heirsArr = JSONArray()
        // Address hashes are matched to heirs by list position: heir i takes heirAddrHashes[i] if
        // it exists and is not blank. A shorter list leaves the later heirs without addr_hash.
        heirs.forEachIndexed { i, heir ->
            val h = JSONObject()
            h.put("id", heir.id)
            h.put("share_pct", heir.sharePct)
            h.put("name", heir.name)
            h.put("k2_hint", heir.k2HintHex)
            val addrHash = heirAddrHashes.getOrNull(i)
            if (!addrHash.isNullOrBlank()) h.put("addr_hash", addrHash)
            heirsArr.put(h)
        }
        root.put("heirs", heirsArr)
        val json = root.toString()
        // Only the mode, the heir count and the JSON length are logged, not heir names or hints.
        PvLog.log("MCFG", "buildBriefJson: mode=$mode, heirs=${heirs.size}, len=${json.length}")
        return json
    }

    /** First 16 characters of the trimmed k2 hash hex. */
    fun k2HintFromHashHex(k2HashHex: String): String = k2HashHex.trim().take(16)

    /**
     * Each threshold is an inclusive upper bound in seconds for 1, 7, 30 and 90 days. For example,
     * 86400 gives "day" and 86401 gives "week"; zero or negative values also give "day".
     */
    fun minPeriodFromSeconds(sec: Long): String = when {
        sec <= 86400L -> "day"
        sec <= 604800L -> "week"
        sec <= 2592000L -> "month"
        sec <= 7776000L -> "quarter"
        else -> "year"
    }

    /** Daemon URL with a single `/json_rpc` suffix. */
    fun daemonJsonRpcUrl(daemonUrl: String): String {
        // Surrounding whitespace and trailing slashes are removed first, so "base/" and
        // "base/json_rpc/" both come out ending in exactly one "/json_rpc".
        val base = daemonUrl.trim().trimEnd('/')
        return if (!base.endsWith("/json_rpc")) "$base/json_rpc" else base
    }

}

package top.mirovo.security.monero

import android.content.Context
import top.mirovo.security.ConnectivityProbe
import top.mirovo.security.NativeBridge
import top.mirovo.security.TamperDetector

/**
 * Consensus client backed by the native layer.
 *
 * The actual verification runs inside [NativeBridge.pvConsensusCheckHeight] and
 * [NativeBridge.pvConsensusBlockHash]. This object handles only the network
 * preflight, the tamper check and parsing of the JSON the native call returns.
 */
object ConsensusClient {

    /** Per-call result of [check].
     *  Top-level [reason] when non-null can be, among values reported by the native layer:
     *    "no_net" → offline; the native call is skipped.
     *    "tamper" → tamper check failed or could not run.
     *    "ffi"    → native call threw; its message is embedded in [raw].
     *    "parse"  → the native response was not valid JSON. */
    data class Status(
        val ok: Boolean,
        val reason: String?,
        /** Whether consensus was reached. */
        val reached: Boolean,
        /** Height agreed on by the quorum. */
        val consensusHeight: Long,
        /** Height the check was aimed at. */
        val targetHeight: Long,
        /** Scan floor; taken from the response when the caller passes a non-positive one. */
        val floor: Long,
        /** Tip block hash, or null if none was reported. */
        val tipHash: String?,
        val chainVerified: Boolean,
        val powVerified: Boolean,
        /** Number of nodes in the quorum. */
        val quorumNodes: Int,
        /** Number of explorers in the quorum. */
        val quorumExplorers: Int,
        /** True when every source stayed silent; also set when offline. */
        val allSilent: Boolean,
        /** End-to-end runtime in ms. */
        val elapsedMs: Long,
        /** Raw JSON from the native layer, or a synthesized one on early exits. */
        val raw: String,
    )

    /**
     * Result of [blockHash]: the block hash at a given height as agreed on by the quorum.
     */
    data class BlockHashStatus(
        val ok: Boolean,
        val reason: String?,
        val height: Long,
        val hashHex: String?,
        val chainVerified: Boolean,
        val powVerified: Boolean,
        val quorumNodes: Int,
        val elapsedMs: Long,
        val raw: String,
    )

    /**
     * Same preflight order and early exits as check, but for one block height.
     */
    fun blockHash(
        context: Context,
        net: Byte,
        height: Long,
        floorHeight: Long,
    ): BlockHashStatus {
        /**
         * Elapsed time counts from entry, so it includes the preflight checks.
         */
        val startAt = System.currentTimeMillis()

        if (!ConnectivityProbe.hasNetwork(context.applicationContext)) {
            return BlockHashStatus(
                false, "no_net", height, null, false, false, 0,
                System.currentTimeMillis() - startAt,
                """{"reason":"no_net"}""",
            )
        }
        /**
         * A tamper check that throws is treated as tampered, so the native call never runs when
         * the check cannot complete.
         */
        val compromised = try { TamperDetector(context.applicationContext).check().isTampered }
            catch (_: Exception) { true }
        if (compromised) {
            return BlockHashStatus(
                false, "tamper", height, null, false, false, 0,
                System.currentTimeMillis() - startAt,
                """{"reason":"tamper"}""",
            )
        }

        val out = ByteArray(24_576)
        /**
         * Throwable, not Exception, is caught so that native-side Errors such as a missing library
         * become an "ffi" status instead of a crash.
         */
        val n = try {
            NativeBridge.pvConsensusBlockHash(net, height, floorHeight, 0x00, out)
        } catch (t: Throwable) {
            return BlockHashStatus(
                false, "ffi", height, null, false, false, 0,
                System.currentTimeMillis() - startAt,
                """{"reason":"ffi","error":"${t.message ?: "?"}"}""",
            )
        }
        /**
         * A non-positive n becomes "{}", which parses to ok=false with a null reason and raw "{}".
         */
        val tail = if (n > 0) String(out, 0, n, Charsets.UTF_8) else "{}"
        return try {
            val root = org.json.JSONObject(tail)
            // optString yields "" for a missing key, so empty values are mapped to null.
            val reason2 = root.optString("reason").takeIf { it.isNotEmpty() }
            BlockHashStatus(
                ok = root.optBoolean("ok", false),
                reason = reason2,
                height = root.optLong("height", height),
                hashHex = root.optString("hash").takeIf { it.isNotEmpty() },
                chainVerified = root.optBoolean("chain_verified", false),
                powVerified = root.optBoolean("pow_verified", false),
                quorumNodes = root.optJSONObject("quorum")?.optInt("nodes", 0) ?: 0,
                elapsedMs = System.currentTimeMillis() - startAt,
                raw = tail,
            )
        } catch (_: Exception) {
            BlockHashStatus(
                false, "parse", height, null, false, false, 0,
                System.currentTimeMillis() - startAt,
                tail,
            )
        }
    }

    /**
     * Steps run in a fixed order: network probe, then tamper check, then the native call, then
     * parsing. Each early exit returns a Status with ok=false and a synthesized raw JSON.
     */
    fun check(
        context: Context,
        net: Byte,
        targetHeight: Long,
        floorHeight: Long,
    ): Status {
        val startAt = System.currentTimeMillis()

        // The offline exit is the only early exit that reports allSilent=true.
        if (!ConnectivityProbe.hasNetwork(context.applicationContext)) {
            return Status(false, "no_net", false, 0, targetHeight, floorHeight, null,
                false, false, 0, 0, true,
                System.currentTimeMillis() - startAt,
                """{"reason":"no_net"}""")
        }
        // A tamper check that throws is treated as tampered, so the native call never runs when
        // the check cannot complete.
        val compromised = try { TamperDetector(context.applicationContext).check().isTampered }
            catch (_: Exception) { true }
        if (compromised) {
            return Status(false, "tamper", false, 0, targetHeight, floorHeight, null,
                false, false, 0, 0, false,
                System.currentTimeMillis() - startAt,
                """{"reason":"tamper"}""")
        }

        // n is taken as the number of UTF-8 bytes the native call wrote into out.
        val out = ByteArray(24_576)
        val n = try {
            NativeBridge.pvConsensusCheckHeight(net, targetHeight, floorHeight, 0x00, out)
        } catch (t: Throwable) {
            return Status(false, "ffi", false, 0, targetHeight, floorHeight, null,
                false, false, 0, 0, false,
                System.currentTimeMillis() - startAt,
                """{"reason":"ffi","error":"${t.message ?: "?"}"}""")
        }
        // A non-positive n becomes "{}", which parses to ok=false with a null reason and raw "{}".
        val tail = if (n > 0) String(out, 0, n, Charsets.UTF_8) else "{}"

        return parse(tail, targetHeight, floorHeight, System.currentTimeMillis() - startAt)
    }

    /**
     * Never throws; invalid JSON maps to reason "parse".
     */
    private fun parse(json: String, target: Long, floor: Long, ms: Long): Status {
        return try {
            val root = org.json.JSONObject(json)
            val quorum = root.optJSONObject("quorum")
            Status(
                ok = root.optBoolean("ok", false),
                reason = root.optString("reason").takeIf { it.isNotEmpty() },
                reached = root.optBoolean("reached", false),
                consensusHeight = root.optLong("consensus_height", 0L),
                targetHeight = target,
                floor = if (floor > 0) floor else root.optLong("floor", 0L),
                tipHash = root.optString("tip_hash").takeIf { it.isNotEmpty() },
                chainVerified = root.optBoolean("chain_verified", false),
                powVerified = root.optBoolean("pow_verified", false),
                quorumNodes = quorum?.optInt("nodes", 0) ?: 0,
                quorumExplorers = quorum?.optInt("explorers", 0) ?: 0,
                allSilent = root.optBoolean("all_silent", false),
                elapsedMs = ms,
                raw = json,
            )
        } catch (_: Exception) {
            // On a parse failure the caller's floor is kept as passed, even if non-positive, and
            // the unparsed text stays in raw.
            Status(false, "parse", false, 0, target, floor, null,
                false, false, 0, 0, false, ms, json)
        }
    }
}

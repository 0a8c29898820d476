/*
 * Holds a vault's timing, payout, heir and encrypted-key settings and converts them to and from a
 * compact JSON object. toJson writes short keys and leaves out optional ones (cv, sub, created_at,
 * and an empty heir name or hash in version 2) when they hold their default, and fromJson restores
 * those defaults when the keys are absent. When no submode was stored, effectiveSubmode derives
 * one from payoutSec. fromJson accepts only config versions 1 and 2, while toJson writes whatever
 * version the object holds.
 */
package top.mirovo.security

import org.json.JSONArray
import org.json.JSONObject

/**
 * Vault configuration, serialized to JSON with short field names.
 */
data class VaultConfig(
    val version: Int = 1,
    val chainVersion: Int = 14,
    val mode: Int,
    val termSec: Long,
    val lockSec: Long,
    val payoutSec: Long,
    val te: Long,
    val le: Long,
    val pi: Long,
    val np: Long,
    val payoutType: Int,
    val payoutPercent: Int,
    val ownerReceives: Int,
    val heirsScheme: Int,
    val heirsPercent: Int,
    val payoutAddress: String,
    val payoutHash: String,
    val proportionsHash: String,
    val encryptedNormal: String,
    val encryptedRescue: String,
    val encryptedHeirs: String,
    val heirCount: Int,
    val heirs: List<HeirConfig>,
    val vaultMoneroAddress: String = "",
    val createdAt: Long = 0L,             // 0 = not recorded, omitted from JSON
    val submode: Int = 0,                 // written to JSON only for chain version 15
) {
    /** Stored submode, or 1 when payoutSec is 0 and 2 otherwise if none is set. */
    fun effectiveSubmode(): Int = if (submode != 0) submode
        else if (payoutSec == 0L) 1 else 2

    /**
     * Single heir entry.
     */
    data class HeirConfig(
        val name: String,
        val moneroAddress: String,
        val k2HeirHex: String,
        val k2HashHex: String,
        val proportionBp: Int,
    )

    /** Serialize to JSON string with short field names. */
    fun toJson(): String {
        val obj = JSONObject()
        obj.put("v", version)
        /**
         * Only chain version 15 is tagged. Any other value writes no cv key, and fromJson then
         * reads 14, so a chainVersion of 16, for example, comes back as 14.
         */
        if (chainVersion == 15) obj.put("cv", 15)
        obj.put("mode", mode)
        obj.put("termSec", termSec)
        obj.put("lockSec", lockSec)
        obj.put("payoutSec", payoutSec)
        obj.put("te", te)
        obj.put("le", le)
        obj.put("pi", pi)
        obj.put("np", np)
        obj.put("pt", payoutType)
        obj.put("pp", payoutPercent)
        /**
         * With chainVersion 14 or a submode of 0 the key is absent and fromJson restores 0, which
         * leaves effectiveSubmode to derive 1 or 2 from payoutSec.
         */
        if (chainVersion == 15 && submode != 0) obj.put("sub", submode)
        obj.put("orr", ownerReceives)
        obj.put("hs", heirsScheme)
        obj.put("hp", heirsPercent)
        obj.put("payout", payoutAddress)
        obj.put("vault", vaultMoneroAddress)
        /**
         * Zero and negative timestamps are both omitted and read back as 0.
         */
        if (createdAt > 0L) obj.put("created_at", createdAt)
        obj.put("ph", payoutHash)
        obj.put("ph2", proportionsHash)
        obj.put("en", encryptedNormal)
        obj.put("er", encryptedRescue)
        obj.put("eh", encryptedHeirs)
        obj.put("hc", heirCount)

        val heirsArr = JSONArray()
        for (h in heirs) {
            val hObj = JSONObject()
            // v1 always writes "hash" and "name"; v2+ omits them when empty.
            if (version < 2 || h.k2HashHex.isNotEmpty()) hObj.put("hash", h.k2HashHex)
            if (version < 2 || h.name.isNotEmpty()) hObj.put("name", h.name)
            hObj.put("addr", h.moneroAddress)
            hObj.put("k2", h.k2HeirHex)
            hObj.put("bp", h.proportionBp)
            heirsArr.put(hObj)
        }
        obj.put("heirs", heirsArr)
        return obj.toString()
    }

    companion object {
        /** Parse from JSON string; only config versions 1 and 2 are accepted. */
        fun fromJson(json: String): VaultConfig {
            val obj = JSONObject(json)
            val version = obj.optInt("v", 1)
            // A missing v key counts as version 1. Any other version makes require throw
            // IllegalArgumentException before any other field is read.
            require(version == 1 || version == 2) { "Config version $version not supported" }

            // A missing heirs array yields an empty list. Each missing heir key falls back to an
            // empty string or 0 bp, so a version 2 heir written without a name or hash is restored
            // exactly.
            val heirsArr = obj.optJSONArray("heirs") ?: JSONArray()
            val heirs = (0 until heirsArr.length()).map { i ->
                val h = heirsArr.getJSONObject(i)
                HeirConfig(
                    name = h.optString("name", ""),
                    moneroAddress = h.optString("addr", ""),
                    k2HeirHex = h.optString("k2", ""),
                    k2HashHex = h.optString("hash", ""),
                    proportionBp = h.optInt("bp", 0),
                )
            }

            // Keys read with getInt, getLong or getString are mandatory and throw JSONException
            // when absent, whereas ph2, en, er and eh default to the string 0. heirCount is taken
            // as stored and is not compared with the size of the heirs list.
            return VaultConfig(
                version = version,
                chainVersion = obj.optInt("cv", 14),
                mode = obj.getInt("mode"),
                termSec = obj.getLong("termSec"),
                lockSec = obj.getLong("lockSec"),
                payoutSec = obj.getLong("payoutSec"),
                te = obj.getLong("te"),
                le = obj.getLong("le"),
                pi = obj.getLong("pi"),
                np = obj.getLong("np"),
                payoutType = obj.getInt("pt"),
                payoutPercent = obj.getInt("pp"),
                submode = obj.optInt("sub", 0),
                ownerReceives = obj.getInt("orr"),
                heirsScheme = obj.getInt("hs"),
                heirsPercent = obj.getInt("hp"),
                payoutAddress = obj.getString("payout"),
                vaultMoneroAddress = obj.optString("vault", ""),
                createdAt = obj.optLong("created_at", 0L),
                payoutHash = obj.getString("ph"),
                proportionsHash = obj.optString("ph2", "0"),
                encryptedNormal = obj.optString("en", "0"),
                encryptedRescue = obj.optString("er", "0"),
                encryptedHeirs = obj.optString("eh", "0"),
                heirCount = obj.getInt("hc"),
                heirs = heirs,
            )
        }
    }
}

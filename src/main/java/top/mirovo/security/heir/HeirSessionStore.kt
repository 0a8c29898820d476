/*
 * Holds one heir session in a volatile in-memory slot and can also persist it in private
 * SharedPreferences, encrypted under a key derived from a PIN. save serializes the session to
 * JSON, derives a key from the PIN and a fresh 16-byte salt through hkdfPin, encrypts with AES-GCM
 * under a random 12-byte IV, and stores the salt and the IV-plus-ciphertext as hex. load reverses
 * these steps and returns null on any failure, but it does not activate the session, so callers
 * must pass the result to activate. The seed helpers turn k3Hex into a 32-byte seed, then into
 * spend and view keys, then into an address through NativeBridge.
 */
package top.mirovo.security.heir

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvKeySchemeV2
import top.mirovo.security.PvLog

/**
 * HeirSessionStore — activation + persistence of the heir session.
 *
 * Persistence model:
 *  - RAM (active): the session is held in a single volatile slot; [wipeRam] clears it.
 *  - OPTIONAL persistence: the whole session, encrypted AES-GCM with a random
 *    salt per save. Key = HKDF-SHA256(pin). The PIN itself is not persisted.
 */
object HeirSessionStore {

    // ── Live activation slot ─────────────────────────────────────────────────
    // Volatile RAM only. Wiped by [wipeRam] / [clear].
    @Volatile private var ramSession: HeirSession? = null

    /** Activate this in-memory session. Replaces any prior. */
    fun activate(session: HeirSession) { ramSession = session }
    /** Return the active session, or null if none. */
    fun active(): HeirSession? = ramSession
    /** Clear the RAM slot WITHOUT touching persistence. */
    fun wipeRam() { ramSession = null }

    /** Decodes K3 hex into a 32-byte seed, or null if invalid. */
    fun seed32Of(k3Hex: String): ByteArray? =
        HeirCrypto.fromHex(k3Hex)?.takeIf { it.size == 32 }

    /** Derive the Monero spend/view keys from the 32-byte seed. */
    fun deriveSpendView(seed32: ByteArray): Pair<ByteArray, ByteArray> {
        // Both output buffers are allocated here at 32 bytes and filled in place by the two native
        // calls from the same seed, spend key first and then view key.
        val sk = ByteArray(32); val vk = ByteArray(32)
        NativeBridge.pvMoneroDeriveSpendKey(seed32, sk)
        NativeBridge.pvMoneroDeriveViewKey(seed32, vk)
        return sk to vk
    }

    /** Monero address from spend/view keys, or null on failure. */
    fun addressFromKeys(spend: ByteArray, view: ByteArray): String? {
        // The native call writes UTF-8 bytes into this 100-byte buffer and returns the count
        // written. A count of 0 or less yields null; otherwise only the first n bytes are decoded,
        // so n=95 gives a 95-character string.
        val out = ByteArray(100)
        val n = NativeBridge.pvMoneroAddressFromKeys(spend, view, out)
        return if (n > 0) String(out, 0, n, Charsets.UTF_8) else null
    }

    // ── Encrypted session persistence ────────────────────────────────────────
    data class HeirSession(
        val vaultAddress: String,
        val pubHeight: Long,
        val pubTxid: String,
        val k3Hex: String,
        val ownAddress: String,
        val heirIndex: Int,
        val heirName: String,
        val heirBp: Int,
        val cfgMode: Int,
        val cfgTe: Long,
        val cfgNp: Long,
        val cfgPi: Long,
        val cfgPt: Int,
        val cfgPp: Int,
        val cfgOrr: Int,
        val cfgHs: Int,
        val cfgHp: Int,
        val cfgHeirCount: Int,
        val creatorBp: Int,
        val cfgVaultAddr: String,
        val cfgPayoutAddress: String,
        val chainVersion: Int
    )

    private const val PREFS = "pv_heir_session"
    private const val KEY_SALT = "session_salt"
    private const val KEY_BLOB = "session_blob" // AES-GCM(iv || ciphertext || tag)
    private const val HKDF_SALT_PREFIX = "MIROVO_HEIR_SESSION_"
    private const val HKDF_INFO = "pv-heir-session-v1"
    /**
     * GCM_IV is counted in bytes (12) while GCM_TAG is counted in bits (128, or 16 bytes),
     * matching the units GCMParameterSpec takes for its tag length.
     */
    private const val GCM_IV = 12
    private const val GCM_TAG = 128

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both entries must exist, because the key depends on the salt and a blob without its salt
     * cannot be decrypted; this says nothing about whether a given PIN is correct.
     */
    fun hasSession(ctx: Context): Boolean =
        prefs(ctx).contains(KEY_BLOB) && prefs(ctx).contains(KEY_SALT)

    /** Persist the session, encrypting with a PIN-derived key. */
    fun save(ctx: Context, pin: String, session: HeirSession) {
        val app = ctx.applicationContext
        // A new salt on every save means a new key even for the same PIN, and the old salt and
        // blob are replaced together.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = hkdfPin(pin, salt)
        try {
            val plaintext = toJson(session).toByteArray(Charsets.UTF_8)
            val iv = ByteArray(GCM_IV).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG, iv))
            val ciphertext = cipher.doFinal(plaintext)
            plaintext.fill(0)
            // Layout is the 12-byte IV followed by the ciphertext with the 16-byte tag the cipher
            // appends. For example, 500 bytes of JSON give 12+500+16 = 528 bytes, stored as 1056
            // hex characters.
            val blob = ByteArray(iv.size + ciphertext.size).also { b ->
                System.arraycopy(iv, 0, b, 0, iv.size)
                System.arraycopy(ciphertext, 0, b, iv.size, ciphertext.size)
            }
            // Salt and blob go into one edit, so they stay paired, and commit writes synchronously
            // before save continues.
            prefs(app).edit()
                .putString(KEY_SALT, HeirCrypto.toHex(salt))
                .putString(KEY_BLOB, HeirCrypto.toHex(blob))
                .commit()
            blob.fill(0)
        } finally {
            // The key is zeroed even if encryption or the write throws; save has no catch, so that
            // exception still reaches the caller.
            key.fill(0) // clear the derived key
        }
        // Only the first 8 characters of the vault address and the heir index are logged.
        logHeir("SESSION", "saved: vault=${session.vaultAddress.take(8)}…, heirIndex=${session.heirIndex}")
    }

    /** Decrypt + return the remembered session, or null on wrong pin /
     *  missing / corruption. Does NOT activate it. */
    fun load(ctx: Context, pin: String): HeirSession? {
        val app = ctx.applicationContext
        // A missing or non-hex entry returns null before any key is derived.
        val saltHex = prefs(app).getString(KEY_SALT, null) ?: return null
        val blobHex = prefs(app).getString(KEY_BLOB, null) ?: return null
        val salt = HeirCrypto.fromHex(saltHex) ?: return null
        val blob = HeirCrypto.fromHex(blobHex) ?: return null
        val key = hkdfPin(pin, salt)
        return try {
            // A blob no longer than the IV holds no ciphertext; returning inside try still runs
            // finally, so the key is zeroed.
            if (blob.size <= GCM_IV) return null
            val iv = blob.copyOfRange(0, GCM_IV)
            val ciphertext = blob.copyOfRange(GCM_IV, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A wrong PIN or altered data makes doFinal throw on the tag check, and the catch
            // below turns that into null.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG, iv))
            val plaintext = cipher.doFinal(ciphertext) ?: return null
            // fromJson returns null itself when a required field is missing, and load passes that
            // null through.
            val sess = fromJson(String(plaintext, Charsets.UTF_8))
            plaintext.fill(0)
            sess
        } catch (_: Exception) { null }
        finally {
            key.fill(0) // session key cleared on every path (also catch)
        }
    }

    fun clear(ctx: Context) {
        val app = ctx.applicationContext
        // This empties the whole preferences file, not just the two keys, then drops the RAM slot,
        // so hasSession becomes false and active() returns null.
        prefs(app).edit().clear().commit()
        wipeRam()
        logHeir("SESSION", "cleared")
    }

    private fun hkdfPin(pin: String, salt: ByteArray): ByteArray {
        val pinBytes = pin.toByteArray(Charsets.UTF_8)
        // The random salt is hex-encoded behind a fixed prefix and passed to hkdfSha256 together
        // with HKDF_INFO, so each save derives its key from different input.
        val ctx = HKDF_SALT_PREFIX + HeirCrypto.toHex(salt)
        val key = PvKeySchemeV2.hkdfSha256(pinBytes, ctx, HKDF_INFO)
        // The PIN byte copy is zeroed after derivation; the pin String itself cannot be wiped
        // here.
        MemoryGuard.zeroize(pinBytes) // wipe the PIN bytes
        return key
    }

    /**
     * Keys match the HeirSession property names one to one, and fromJson reads back the same keys.
     */
    private fun toJson(s: HeirSession): String = JSONObject().apply {
        put("vaultAddress", s.vaultAddress); put("pubHeight", s.pubHeight); put("pubTxid", s.pubTxid)
        put("k3Hex", s.k3Hex); put("ownAddress", s.ownAddress); put("heirIndex", s.heirIndex)
        put("heirName", s.heirName); put("heirBp", s.heirBp); put("cfgMode", s.cfgMode)
        put("cfgTe", s.cfgTe); put("cfgNp", s.cfgNp); put("cfgPi", s.cfgPi)
        put("cfgPt", s.cfgPt); put("cfgPp", s.cfgPp); put("cfgOrr", s.cfgOrr)
        put("cfgHs", s.cfgHs); put("cfgHp", s.cfgHp); put("cfgHeirCount", s.cfgHeirCount)
        put("creatorBp", s.creatorBp); put("cfgVaultAddr", s.cfgVaultAddr)
        put("cfgPayoutAddress", s.cfgPayoutAddress); put("chainVersion", s.chainVersion)
    }.toString()

    /**
     * Fields read with get* are required, and a missing or mistyped one throws, which becomes
     * null. heirName, cfgVaultAddr and cfgPayoutAddress default to empty and chainVersion defaults
     * to 15, so data without those fields still loads.
     */
    private fun fromJson(raw: String): HeirSession? = try {
        val j = JSONObject(raw)
        HeirSession(
            vaultAddress = j.getString("vaultAddress"),
            pubHeight = j.getLong("pubHeight"),
            pubTxid = j.getString("pubTxid"),
            k3Hex = j.getString("k3Hex"),
            ownAddress = j.getString("ownAddress"),
            heirIndex = j.getInt("heirIndex"),
            heirName = j.optString("heirName", ""),
            heirBp = j.getInt("heirBp"),
            cfgMode = j.getInt("cfgMode"),
            cfgTe = j.getLong("cfgTe"),
            cfgNp = j.getLong("cfgNp"),
            cfgPi = j.getLong("cfgPi"),
            cfgPt = j.getInt("cfgPt"),
            cfgPp = j.getInt("cfgPp"),
            cfgOrr = j.getInt("cfgOrr"),
            cfgHs = j.getInt("cfgHs"),
            cfgHp = j.getInt("cfgHp"),
            cfgHeirCount = j.getInt("cfgHeirCount"),
            creatorBp = j.getInt("creatorBp"),
            cfgVaultAddr = j.optString("cfgVaultAddr", ""),
            cfgPayoutAddress = j.optString("cfgPayoutAddress", ""),
            chainVersion = j.optInt("chainVersion", 15)
        )
    } catch (_: Exception) { null }

    /**
     * Logging exceptions are swallowed, so a logging failure cannot interrupt save or clear.
     */
    fun logHeir(tag: String, msg: String) {
        try { PvLog.log("HEIR-$tag", msg) } catch (_: Exception) {}
    }
}

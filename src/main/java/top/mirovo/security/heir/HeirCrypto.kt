/*
 * Recovers a 32-byte vault key for heirs from an AES-256-GCM envelope, either with one key derived
 * from all K2 values or by k-of-n secret sharing. deriveKHeirs hashes the K2 values into a
 * wrapping key. gcmOpen decrypts one IV-prefixed block. decryptVaultKeyQuorum opens each share
 * entry with keys derived from the entered K2 values, then rebuilds each key byte by Lagrange
 * interpolation at zero. gmul and ginv do GF(256) arithmetic with reduction polynomial 0x11b.
 */
package top.mirovo.security.heir

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Крипто наследников: hex, SHA-256, ключ обёртки из K2 наследников и расшифровка ключа хранилища.
 * Конверт «все ключи»: iv(12) ‖ AES-256-GCM(ключ 32 байта). Кворумный конверт (k из n, Шамир
 * над GF(256)): "PVQ1" ‖ k ‖ n ‖ n × [x ‖ iv(12) ‖ AES-GCM(доля 32 байта)], доля i
 * зашифрована ключом deriveKHeirs([K2_i]).
 */
object HeirCrypto {

    private val QUORUM_MAGIC = byteArrayOf(0x50, 0x56, 0x51, 0x31)
    /**
     * Each quorum entry is 61 bytes: 1 x-coordinate, 12 IV, 32 share and a 16-byte GCM tag.
     */
    private const val QUORUM_ENTRY = 1 + 12 + 32 + 16

    fun fromHex(s: String): ByteArray? {
        val t = s.trim()
        // Any odd length or non-hex character gives null; both letter cases are accepted, so
        // "0aFf" gives the bytes 0x0a and 0xff.
        if (t.length % 2 != 0 || !t.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return ByteArray(t.length / 2) { t.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun sha256Hex(b: ByteArray): String = toHex(MessageDigest.getInstance("SHA-256").digest(b))

    /** Ключ обёртки из K2 наследников (порядок важен). */
    fun deriveKHeirs(k2s: List<ByteArray>): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        d.update("MIROVO_KHEIRS_V1".toByteArray(Charsets.UTF_8))
        // Each K2 is prefixed with its length as one byte, so a split into two values hashes
        // differently from their concatenation; lengths above 255 wrap in that byte.
        k2s.forEach { d.update(it.size.toByte()); d.update(it) }
        return d.digest()
    }

    /** Ключ хранилища (32 байта) или null. */
    fun decryptVaultKeyForHeirs(blob: ByteArray, key: ByteArray): ByteArray? =
        gcmOpen(blob, 0, blob.size, key)?.takeIf { it.size == 32 }

    /**
     * The prefix is checked on the trimmed, lowercased text, and the decoded blob must be longer
     * than the 6 header bytes.
     */
    fun isQuorumBlobHex(hex: String): Boolean =
        hex.trim().lowercase().startsWith(toHex(QUORUM_MAGIC)) && (fromHex(hex)?.size ?: 0) > 6

    /** k из n: доли, открытые введёнными K2 (индекс → K2), интерполяция в нуле; null — мало долей. */
    fun decryptVaultKeyQuorum(blob: ByteArray, entered: Map<Int, ByteArray>, n: Int): ByteArray? {
        if (blob.size < 6 || !blob.copyOf(4).contentEquals(QUORUM_MAGIC)) return null
        val k = blob[4].toInt() and 0xff
        // The entry count is capped by the caller's n, so entries past n are never tried.
        val cnt = minOf(blob[5].toInt() and 0xff, n)
        // With cnt 3, the blob must be at least 6 + 3 × 61 = 189 bytes.
        if (k < 1 || blob.size < 6 + cnt * QUORUM_ENTRY) return null
        val shares = LinkedHashMap<Int, ByteArray>()
        // Only the map's values are used; each K2 is tried against every entry, not only the entry
        // at its index.
        for (k2 in entered.values) {
            val key = deriveKHeirs(listOf(k2))
            for (i in 0 until cnt) {
                val off = 6 + i * QUORUM_ENTRY
                val x = blob[off].toInt() and 0xff
                // The first share decrypted for an x wins, so a later K2 opening the same x is
                // skipped.
                if (x in shares) continue
                // A wrong key or a changed entry fails the GCM tag check and gives null, so
                // nothing is added for it.
                gcmOpen(blob, off + 1, QUORUM_ENTRY - 1, key)?.let { shares[x] = it }
            }
            key.fill(0)
        }
        if (shares.size < k) return null
        // Exactly k shares are used, in the order they were first decrypted.
        val pts = shares.entries.take(k)
        val out = ByteArray(32)
        for (j in 0 until 32) {
            var acc = 0
            for ((xi, yi) in pts) {
                var num = 1; var den = 1
                // The Lagrange basis at 0 is the product of xm / (xm − xi); in GF(256) subtraction
                // is XOR.
                for ((xm, _) in pts) if (xm != xi) { num = gmul(num, xm); den = gmul(den, xm xor xi) }
                acc = acc xor gmul(yi[j].toInt() and 0xff, gmul(num, ginv(den)))
            }
            out[j] = acc.toByte()
        }
        // Both the decrypted shares and each derived key are zeroed before returning.
        shares.values.forEach { it.fill(0) }
        return out
    }

    private fun gcmOpen(b: ByteArray, off: Int, len: Int, key: ByteArray): ByteArray? = try {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes at off are the IV and the tag is 128 bits; the ciphertext and tag
        // follow the IV.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b, off, 12))
        c.doFinal(b, off + 12, len - 12)
    } catch (_: Exception) { null }

    private fun gmul(a0: Int, b0: Int): Int {
        var a = a0; var b = b0; var p = 0
        while (b != 0) {
            if (b and 1 != 0) p = p xor a
            // Multiplies a by x, reducing with 0x11b when bit 8 is set.
            a = (a shl 1).let { if (it and 0x100 != 0) it xor 0x11b else it }
            b = b shr 1
        }
        return p
    }

    /**
     * For non-zero a, a^255 = 1 in GF(256), so 254 multiplications give the inverse; ginv(0) gives
     * 0.
     */
    private fun ginv(a: Int): Int { var r = 1; repeat(254) { r = gmul(r, a) }; return r }
}

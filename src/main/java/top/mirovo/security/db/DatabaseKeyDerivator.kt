package top.mirovo.security.db

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import top.mirovo.security.MemoryGuard

/**
 * SQLCipher passphrase of vault.db: HKDF-SHA256 (RFC 5869) over K1 seed ‖ K2 with fixed labels,
 * 32 bytes. It keys existing files, so the labels and the layout must never change.
 */
object DatabaseKeyDerivator {
    private val SALT = "PV_DB_KEY_v1".toByteArray(Charsets.UTF_8)
    private val INFO = "vault.db sqlcipher passphrase".toByteArray(Charsets.UTF_8)

    fun derivePassphrase(k1Seed: ByteArray, k2: ByteArray): ByteArray {
        val ikm = k1Seed + k2
        val mac = Mac.getInstance("HmacSHA256")
        try {
            mac.init(SecretKeySpec(SALT, "HmacSHA256"))
            val prk = mac.doFinal(ikm)
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            MemoryGuard.zeroize(prk)
            mac.update(INFO)
            mac.update(1)
            return mac.doFinal()
        } finally {
            MemoryGuard.zeroize(ikm)
        }
    }
}

/*
 * Encrypts and decrypts byte payloads with one AES-256-GCM key held in the Android Keystore, which
 * ensureKey creates on first use. Each blob is bound through additional authenticated data to a
 * certificate digest, a purpose code and a commitment string, so decrypt succeeds only when all
 * three match those given to encrypt. apkCertDigest supplies a certDigest from the app's signing
 * certificate. Keystore failures surface as PasEnvironmentError, while malformed or
 * unauthenticated blobs surface as PasCryptoMismatch.
 */
package top.mirovo.security.pas

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Device-bound address encryption.
 */
object ProtectedAddressStore {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "pv_pas_k1"
    /**
     * Keystore GCM encryption picks a 12-byte IV when none is supplied, and encrypt checks that
     * length.
     */
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_BITS = 128
    // Blob layout: MAGIC || IV || ciphertext with GCM tag
    private val MAGIC = byteArrayOf(0x50, 0x41, 0x53, 0x31)

    /**
     * Purpose enters the AAD through toByte, so only its low 8 bits tell blobs apart.
     */
    const val PURPOSE_FEE: Int = 1
    const val PURPOSE_HEIR: Int = 2
    const val PURPOSE_OWNER: Int = 3

    /**
     * Reverses encrypt by splitting the blob into magic, IV and body, then authenticating against
     * AAD rebuilt from the same three inputs.
     */
    @Throws(PasCryptoMismatch::class)
    fun decrypt(certDigest: ByteArray, purpose: Int, commitment: String, blob: ByteArray): ByteArray {
        // The minimum is 4 magic + 12 IV + 16 tag = 32 bytes, which is exactly what an empty
        // plaintext encrypts to.
        if (blob.size < MAGIC.size + GCM_IV_LENGTH + GCM_TAG_BITS / 8 ||
            !blob.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)
        ) {
            throw PasCryptoMismatch()
        }
        val key = ensureKey()
        val iv = blob.copyOfRange(MAGIC.size, MAGIC.size + GCM_IV_LENGTH)
        val body = blob.copyOfRange(MAGIC.size + GCM_IV_LENGTH, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        cipher.updateAAD(buildAad(certDigest, purpose, commitment))
        // Any doFinal failure, such as a tag mismatch from another key, different AAD or altered
        // bytes, becomes PasCryptoMismatch.
        return try {
            cipher.doFinal(body)
        } catch (e: Exception) {
            throw PasCryptoMismatch()
        }
    }

    /**
     * Later calls reuse the stored key, so blobs stay readable across restarts; if the alias is
     * deleted, a new key is generated and older blobs fail to decrypt.
     */
    private fun ensureKey(): SecretKey {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            ks.getKey(KEY_ALIAS, null) as? SecretKey ?: run {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
                    // Because randomized encryption is required, encrypt must let the keystore
                    // choose the IV rather than passing its own.
                    init(
                        KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                        )
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setRandomizedEncryptionRequired(true)
                            .build(),
                    )
                }.generateKey()
            }
        } catch (e: PasEnvironmentError) {
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw e
        } catch (e: Exception) {
            throw PasEnvironmentError(e.message ?: "keystore unavailable")
        }
    }

    /**
     * Returns 32 HKDF bytes, one purpose byte, then the UTF-8 commitment; for example, commitment
     * "ab" gives 35 bytes.
     */
    private fun buildAad(certDigest: ByteArray, purpose: Int, commitment: String): ByteArray {
        // The digest is hashed again here, so apkCertDigest output ends up hashed twice before key
        // derivation.
        val certFp = MessageDigest.getInstance("SHA-256").digest(certDigest)
        val lookupKey = hkdfSha256(
            certFp,
            "PV_PAS_AAD_v1".toByteArray(Charsets.UTF_8),
            "pas-aad".toByteArray(Charsets.UTF_8),
        )
        return lookupKey + byteArrayOf(purpose.toByte()) + commitment.toByteArray(Charsets.UTF_8)
    }

    /**
     * The extract step runs HMAC keyed by the salt, or 32 zero bytes if it is empty, over ikm; the
     * expand step chains HMAC over previous block, info and counter.
     */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(32)
        var t = ByteArray(0)
        var counter = 1
        var written = 0
        // With a 32-byte output and 32-byte HMAC blocks, this loop runs once, with counter 1.
        while (written < out.size) {
            mac.update(t)
            mac.update(info)
            mac.update(counter.toByte())
            t = mac.doFinal()
            val take = minOf(t.size, out.size - written)
            System.arraycopy(t, 0, out, written, take)
            written += take
            counter++
        }
        return out
    }

    /**
     * The result is magic, IV and ciphertext with its tag, so its length is the plaintext length
     * plus 32.
     */
    fun encrypt(certDigest: ByteArray, purpose: Int, commitment: String, addressBytes: ByteArray): ByteArray {
        val key = ensureKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore generates a fresh one on each call, which is read back
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(buildAad(certDigest, purpose, commitment))
        val ct = cipher.doFinal(addressBytes)
        val iv = cipher.iv
        require(iv.size == GCM_IV_LENGTH) { "iv len" }
        return MAGIC + iv + ct
    }

    /**
     * Hashes only the first of apkContentsSigners; signingInfo and GET_SIGNING_CERTIFICATES
     * require API level 28.
     */
    fun apkCertDigest(context: Context): ByteArray {
        val pm = context.packageManager
        val info: PackageInfo = pm.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        val sigs = info.signingInfo?.apkContentsSigners
        val cert = sigs?.firstOrNull()?.toByteArray()
            ?: throw PasEnvironmentError("no signing cert")
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(cert)
    }

    class PasEnvironmentError(msg: String) : Exception(msg)
    class PasCryptoMismatch : Exception("PAS crypto mismatch")
}

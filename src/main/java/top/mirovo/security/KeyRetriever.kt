/*
 * Keeps two secret byte arrays, the K1 seed and K2, in a private SharedPreferences file, each
 * encrypted with AES-GCM under one 256-bit AES key held in AndroidKeyStore under a single alias.
 * storeEncryptedKeys gets or creates that key, encrypts each secret with its own cipher so each
 * gets its own IV, and writes the ciphertexts and IVs as Base64. retrieveEncryptedKeys reads the
 * four entries back and decrypts them with the stored IVs. The keystore key and the preference
 * entries must stay in step, so clearStoredKeys removes both.
 */
package top.mirovo.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Хранит K1 и K2 в SharedPreferences, зашифрованными AES-GCM ключом из AndroidKeyStore.
 * Ключ создаётся в StrongBox, если это возможно, иначе — без StrongBox.
 */
class KeyRetriever(private val context: Context) {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val PREFS_NAME = "pv_encrypted_keys"
        private const val DB_KEY_ALIAS = "pv_db_master_key"
        private const val GCM_IV_LENGTH = 12
        /**
         * Tag length is given in bits, so 128 means a 16-byte tag appended to each ciphertext.
         */
        private const val GCM_TAG_LENGTH = 128
        private const val ENCRYPTED_K1_KEY = "encrypted_k1"
        private const val ENCRYPTED_K2_KEY = "encrypted_k2"
        /**
         * Each secret keeps its own IV entry because the two are encrypted separately.
         */
        private const val K1_IV_KEY = "k1_iv"
        private const val K2_IV_KEY = "k2_iv"
    }

    /**
     * Сохраняет K1 и K2 зашифрованными в SharedPreferences.
     */
    fun storeEncryptedKeys(k1Seed: ByteArray, k2: ByteArray) {
        val key = getOrCreateDbKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates one; it is read back from cipher.iv and must
        // be stored to decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val k1Encrypted = cipher.doFinal(k1Seed)
        val k1Iv = cipher.iv

        // A second cipher instance gives K2 a fresh IV, since reusing an IV under the same GCM key
        // breaks GCM's guarantees.
        val cipher2 = Cipher.getInstance("AES/GCM/NoPadding")
        cipher2.init(Cipher.ENCRYPT_MODE, key)
        val k2Encrypted = cipher2.doFinal(k2)
        val k2Iv = cipher2.iv

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit()
            .putString(ENCRYPTED_K1_KEY, Base64.encodeToString(k1Encrypted, Base64.NO_WRAP))
            .putString(ENCRYPTED_K2_KEY, Base64.encodeToString(k2Encrypted, Base64.NO_WRAP))
            .putString(K1_IV_KEY, Base64.encodeToString(k1Iv, Base64.NO_WRAP))
            .putString(K2_IV_KEY, Base64.encodeToString(k2Iv, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Восстанавливает K1 и K2 из хранилища.
     */
    fun retrieveEncryptedKeys(): Pair<ByteArray, ByteArray>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If any of the four entries is absent, for example after a partial write, the method
        // returns null instead of throwing.
        val k1EncBase64 = prefs.getString(ENCRYPTED_K1_KEY, null) ?: return null
        val k2EncBase64 = prefs.getString(ENCRYPTED_K2_KEY, null) ?: return null
        val k1IvBase64 = prefs.getString(K1_IV_KEY, null) ?: return null
        val k2IvBase64 = prefs.getString(K2_IV_KEY, null) ?: return null

        val k1Encrypted = Base64.decode(k1EncBase64, Base64.NO_WRAP)
        val k2Encrypted = Base64.decode(k2EncBase64, Base64.NO_WRAP)
        val k1Iv = Base64.decode(k1IvBase64, Base64.NO_WRAP)
        val k2Iv = Base64.decode(k2IvBase64, Base64.NO_WRAP)

        // A missing or unreadable keystore key also yields null, because getDbKey turns keystore
        // errors into null.
        val dbKey = getDbKey() ?: return null

        val cipher1 = Cipher.getInstance("AES/GCM/NoPadding")
        cipher1.init(Cipher.DECRYPT_MODE, dbKey, GCMParameterSpec(GCM_TAG_LENGTH, k1Iv))
        // doFinal throws if the ciphertext, IV or key does not match the tag; this is not caught
        // here and reaches the caller.
        val k1Seed = cipher1.doFinal(k1Encrypted)

        val cipher2 = Cipher.getInstance("AES/GCM/NoPadding")
        cipher2.init(Cipher.DECRYPT_MODE, dbKey, GCMParameterSpec(GCM_TAG_LENGTH, k2Iv))
        val k2 = cipher2.doFinal(k2Encrypted)

        return Pair(k1Seed, k2)
    }

    fun hasStoredKeys(): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the K1 entry is checked, so true does not promise that retrieveEncryptedKeys will
        // return a pair.
        return prefs.getString(ENCRYPTED_K1_KEY, null) != null
    }

    fun clearStoredKeys() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removes every entry in this preferences file, not only the four key entries.
        prefs.edit().clear().apply()

        try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            if (ks.containsAlias(DB_KEY_ALIAS)) {
                ks.deleteEntry(DB_KEY_ALIAS)
            }
        } catch (_: Exception) {}
    }

    private fun getOrCreateDbKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
        ks.load(null)
        // An existing key is reused, so secrets stored earlier stay decryptable; creating a new
        // one would orphan them.
        val existing = ks.getKey(DB_KEY_ALIAS, null)
        if (existing is SecretKey) return existing

        // Any exception from the StrongBox attempt, such as on a device without StrongBox, falls
        // back to an otherwise identical software or TEE key.
        return try {
            generateKeyWithStrongBox()
        } catch (_: Exception) {
            generateKeyWithoutStrongBox()
        }
    }

    private fun generateKeyWithStrongBox(): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            DB_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)

        // StrongBox: используем если доступен
        builder.setIsStrongBoxBacked(true)

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    private fun generateKeyWithoutStrongBox(): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            DB_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(builder.build())
        return keyGenerator.generateKey()
    }

    /**
     * Never creates a key, unlike getOrCreateDbKey, so reading cannot silently replace the key
     * that stored values depend on.
     */
    private fun getDbKey(): SecretKey? {
        return try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            val entry = ks.getKey(DB_KEY_ALIAS, null)
            entry as? SecretKey
        } catch (_: Exception) {
            null
        }
    }
}

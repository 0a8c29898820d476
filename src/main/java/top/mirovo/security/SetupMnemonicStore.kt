/*
 * Keeps one mnemonic string encrypted in private SharedPreferences, using an AES-256 GCM key
 * stored in the Android Keystore under a fixed alias. save encrypts with an IV chosen by the
 * cipher and stores the ciphertext and IV as Base64 strings; load decrypts them with that IV.
 * clear wipes the preferences but leaves the Keystore key in place. All three catch exceptions and
 * report failure as false, null or nothing.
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
 * Tiny secure storage for a newly generated mnemonic, encrypted with an
 * AES-GCM key held in the Android Keystore.
 *
 * A blank mnemonic clears the stored data.
 */
internal object SetupMnemonicStore {
    private const val PREFS_NAME = "pv_setup_mnemonic"
    private const val KEY_ALIAS = "pv_setup_mnemonic_key"
    private const val DATA_KEY = "mnemonic_blob"
    private const val IV_KEY = "mnemonic_iv"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Tag length in bits, passed to GCMParameterSpec when decrypting.
     */
    private const val GCM_TAG_LENGTH = 128

    /**
     * Returns the key under KEY_ALIAS if it exists, otherwise generates it, so the first save
     * creates the key and later loads reuse it.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existing != null) return existing

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    fun save(context: Context, mnemonic: String): Boolean {
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Blank means empty or whitespace only. It clears storage and reports true without
            // touching the Keystore.
            if (mnemonic.isBlank()) {
                clear(context)
                // runCatching is inline, so this returns true from save directly.
                return true
            }
            val plaintext = mnemonic.toByteArray(Charsets.UTF_8)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No parameter spec is given, so the cipher generates the IV, which is read back on
            // the next line and must be stored for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val iv = cipher.iv
            val encrypted = cipher.doFinal(plaintext)
            // Zeroes the byte copy of the plaintext; the mnemonic String itself is unaffected.
            plaintext.fill(0)

            // apply writes asynchronously, so true means the edit was queued, not that the disk
            // write finished.
            prefs.edit()
                .putString(DATA_KEY, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(IV_KEY, Base64.encodeToString(iv, Base64.NO_WRAP))
                .apply()
            true
        }.getOrElse { false }
    }

    fun load(context: Context): String? {
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // If either stored value is missing, load returns null without creating a cipher.
            val data = prefs.getString(DATA_KEY, null) ?: return null
            val ivB64 = prefs.getString(IV_KEY, null) ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A different key or altered data fails the GCM tag check in doFinal, and getOrNull
            // turns that failure into null.
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_LENGTH, Base64.decode(ivB64, Base64.NO_WRAP))
            )
            val plaintext = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP))
            val value = plaintext.toString(Charsets.UTF_8)
            plaintext.fill(0)
            // Blank decrypted text is reported as null, the same as no stored value.
            value.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * Removes both stored entries while keeping the Keystore key. Exceptions are ignored, and the
     * write is asynchronous.
     */
    fun clear(context: Context) {
        runCatching {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }
    }
}

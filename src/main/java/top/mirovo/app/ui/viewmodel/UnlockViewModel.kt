package top.mirovo.app.ui.viewmodel

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.KeyRetriever
import top.mirovo.security.MemoryGuard
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.SessionManager
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Owner PIN unlock: checks the PIN against the salted PBKDF2 hash that setup's CREATE_PIN step
 * stored ([storePin]), then opens the session with the keys KeyRetriever holds.
 */
class UnlockViewModel(application: Application) : AndroidViewModel(application) {

    enum class State { IDLE, AUTHENTICATING, AUTHENTICATED, ERROR }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    fun onPinEntered(pin: String) {
        // AUTHENTICATING sits between two ERRORs, so the screen's effect keyed on state fires again.
        _state.value = State.AUTHENTICATING
        val app = getApplication<Application>()
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { verifyPin(app, pin) && unlockWithStoredKeys(app) }
            if (ok) {
                _errorMessage.value = null
                _state.value = State.AUTHENTICATED
            } else {
                _errorMessage.value = Strings.forLang(LocaleProvider.getLang()).pinError
                _state.value = State.ERROR
            }
        }
    }

    companion object {
        private const val PREFS = "pv_owner_pin"
        private const val KEY_SALT = "salt"
        private const val KEY_HASH = "hash"
        private const val ITERATIONS = 100_000

        private fun pbkdf2(pin: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).encoded

        /** Written by setup's CREATE_PIN step. */
        fun storePin(ctx: Context, pin: String) {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH, Base64.encodeToString(pbkdf2(pin, salt), Base64.NO_WRAP))
                .commit()
        }

        fun verifyPin(ctx: Context, pin: String): Boolean {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val salt = prefs.getString(KEY_SALT, null) ?: return false
            val hash = prefs.getString(KEY_HASH, null) ?: return false
            return MessageDigest.isEqual(
                pbkdf2(pin, Base64.decode(salt, Base64.NO_WRAP)), Base64.decode(hash, Base64.NO_WRAP))
        }

        /** Opens the session with the stored K1/K2, as the PIN and the biometric unlock both do. */
        fun unlockWithStoredKeys(app: Context): Boolean {
            val keys = KeyRetriever(app).retrieveEncryptedKeys() ?: return false
            return try {
                SessionManager.unlock(keys.first, keys.second) { s, k -> SecureDatabase.open(app, s, k) }
                true
            } catch (e: Exception) {
                PvLog.log("SESSION", "unlock failed: ${e.message}")
                false
            } finally {
                // SessionManager keeps its own copies.
                MemoryGuard.zeroize(keys.first)
                MemoryGuard.zeroize(keys.second)
            }
        }
    }
}

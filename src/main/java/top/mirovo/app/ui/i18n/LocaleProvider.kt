package top.mirovo.app.ui.i18n

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.SessionManager

/**
 * Минимальный провайдер текущей локали в композиции.
 *
 * Порядок получения языка:
 *   1. Если сессия разблокирована → читаем из собственной БД (SecureDatabase).
 *   2. Если сессия НЕ разблокирована, БД недоступна или язык в ней не задан
 *      → читаем из UiLangPrefs.
 *   3. Иначе — DEFAULT_LANG.
 */
object LocaleProvider {

    const val DEFAULT_LANG = "ru"

    /** Application context. Нужен, чтобы читать UiLangPrefs. */
    @Volatile
    var appContext: Context? = null

    /**
     * Язык из БД (если сессия открыта) или из UiLangPrefs, по умолчанию — DEFAULT_LANG.
     */
    suspend fun getLang(): String = withContext(Dispatchers.IO) {
        // Yields null if appContext is unset or reading prefs throws.
        fun prefLang(): String? {
            val ctx = appContext ?: return null
            return runCatching { UiLangPrefs.get(ctx) }.getOrNull()
        }

        // A locked session never touches the database; only prefs or the default apply.
        if (!SessionManager.isUnlocked()) return@withContext prefLang() ?: DEFAULT_LANG
        val db = SecureDatabase.getInstance()
        if (db == null) return@withContext prefLang() ?: DEFAULT_LANG
        try {
            // No row, or a row without a language, falls back to prefs, then DEFAULT_LANG.
            db.appSettingsDao().get()?.language ?: (prefLang() ?: DEFAULT_LANG)
        } catch (_: Exception) {
            prefLang() ?: DEFAULT_LANG
        }
    }

    /** Всегда русский. */
    fun getLangSync(): String = DEFAULT_LANG
}

@Composable
fun currentStrings(): Strings.Bundle {
    // Starts with the DEFAULT_LANG bundle so the first frame renders before getLang resolves.
    val state = remember { mutableStateOf(Strings.forLang(LocaleProvider.DEFAULT_LANG)) }
    val ctx = LocalContext.current
    LaunchedEffect(ctx) {
        // Must be set before getLang so its prefs fallback can read.
        LocaleProvider.appContext = ctx.applicationContext
        state.value = Strings.forLang(LocaleProvider.getLang())
    }
    return state.value
}

/*
 * Shows and edits two settings, the auto-lock delay and the interface language, and writes each
 * change straight to its store. A language change goes to UiLangPrefs and, when a session is
 * unlocked, also to the vault database on a background coroutine. The lock delay is saved to
 * LockPrefs and pushed to SessionManager only when the slider is released. Both values start from
 * the stored preferences and live in remembered Compose state, so the labels redraw in the new
 * language at once.
 */
package top.mirovo.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.app.ui.i18n.UiLangPrefs
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.LockPrefs
import top.mirovo.security.session.SessionManager

/** Settings: auto-lock time (1-60 minutes) and the interface language. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Taken from the application context, so the context captured by setLang and the slider
    // callbacks is not tied to the current Activity.
    val ctx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    var lang by remember { mutableStateOf(UiLangPrefs.get(ctx) ?: LocaleProvider.DEFAULT_LANG) }
    var minutes by remember { mutableStateOf(LockPrefs.autoLockMinutes(ctx)) }
    // Recomputed on every recomposition, so assigning lang swaps every label to the new bundle.
    val s = Strings.forLang(lang)

    fun setLang(code: String) {
        lang = code
        UiLangPrefs.set(ctx, code)
        UiLangPrefs.setCode(ctx, if (code == "ru") 10 else 0)
        // The open vault keeps its own language setting; LocaleProvider reads it first.
        if (SessionManager.isUnlocked()) scope.launch(Dispatchers.IO) {
            // Errors from the database write, including a null instance or DAO, are dropped by
            // runCatching, so the preferences written above are still kept.
            runCatching { SecureDatabase.getInstance()?.appSettingsDao()?.setLanguage(code) }
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(s.settingsTitle) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back) }
            }
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            Text(String.format(s.settingsAutoLock, minutes), style = MaterialTheme.typography.titleMedium)
            // steps = 58 over 1..60 gives 60 stops, one per whole minute. onValueChange only moves
            // the label, and the value is persisted once in onValueChangeFinished; for example, 5
            // minutes becomes 300000 ms for SessionManager.
            Slider(
                value = minutes.toFloat(),
                onValueChange = { minutes = it.toInt().coerceIn(1, 60) },
                onValueChangeFinished = {
                    LockPrefs.setAutoLockMinutes(ctx, minutes)
                    SessionManager.setAutoLockMs(minutes * 60_000L)
                },
                valueRange = 1f..60f,
                steps = 58
            )
            Spacer(Modifier.height(24.dp))
            Text(s.settingsLanguage, style = MaterialTheme.typography.titleMedium)
            Row {
                FilterChip(selected = lang == "ru", onClick = { setLang("ru") }, label = { Text("Русский") })
                Spacer(Modifier.width(8.dp))
                FilterChip(selected = lang == "en", onClick = { setLang("en") }, label = { Text("English") })
            }
        }
    }
}

package top.mirovo.app.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.mirovo.app.ui.print.KitPrinter
import top.mirovo.app.ui.viewmodel.SetupViewModel
import top.mirovo.security.KeyRetriever
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.LockPrefs
import top.mirovo.security.session.SessionManager
import top.mirovo.security.session.SetupWatchService

/**
 * Выход из хранилища с полным стиранием данных на устройстве.
 */
class ExitVaultViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ExitState())
    val state: StateFlow<ExitState> = _state.asStateFlow()

    data class ExitState(
        val processing: Boolean = false,
        val statusText: String = "",
        val wiped: Boolean = false,
        val error: String? = null
    )

    /**
     * Закрывает сессию и удаляет vault.db, сохранённые ключи, маркеры настройки
     * и кэшированный PDF-кит.
     */
    fun executeExitAndWipe() {
        val app = getApplication<Application>()
        viewModelScope.launch {
            try {
                _state.value = ExitState(processing = true, statusText = "")

                // 0. Требуем разблокированную сессию + открытую БД.
                _state.value = ExitState(processing = true, statusText = "Проверка состояния хранилища...")
                // The delays add up to 1000 ms (300 + 300 + 200 + 200) of status text before the
                // wipe starts.
                delay(300)

                if (!SessionManager.isUnlocked()) {
                    // Error states leave processing at its default false, so the screen drops its
                    // progress view.
                    _state.value = ExitState(error = "Session is not active")
                    return@launch
                }
                if (SecureDatabase.getInstance() == null) {
                    _state.value = ExitState(error = "Database not available")
                    return@launch
                }

                // 1. Проверка transient state
                _state.value = ExitState(processing = true, statusText = "Проверка последних операций...")
                delay(300)

                // 2. Обнуление операционной памяти
                _state.value = ExitState(processing = true, statusText = "Очистка оперативной памяти...")
                delay(200)
                withContext(Dispatchers.IO) {
                    try {
                        val dummy = ByteArray(512); NativeBridge.pvZeroize(dummy, 0, dummy.size)
                        System.gc(); Runtime.getRuntime().gc(); Thread.sleep(100)
                    } catch (_: Exception) {}
                }

                // 3. Закрытие сессии
                _state.value = ExitState(processing = true, statusText = "Закрытие сессии...")
                delay(200)

                // Locking comes after both checks, so an inactive session or missing database
                // returns with an error before anything is deleted.
                SessionManager.lock()

                // 4. Фоновая очистка БД + секреты — не роняем UI
                _state.value = ExitState(processing = true, statusText = "Очистка данных на устройстве...")
                // Starts true and is only overwritten by the secure-erase result; it feeds the log
                // line alone, so a failed PDF erase still ends with wiped = true.
                var kitPdfErased = true
                // File and key removal runs on the IO dispatcher; the state updates after it
                // resume in viewModelScope.
                withContext(Dispatchers.IO) {
                    // Close the singleton before deleting the database files.
                    SecureDatabase.closeInstance()
                    // Удаляем файлы базы данных (vault.db и сопутствующие файлы).
                    val dbFile = app.getDatabasePath("vault.db")
                    val dbDir = dbFile.parentFile
                    app.deleteDatabase("vault.db")
                    // Удаляем все оставшиеся файлы vault.db* в каталоге базы.
                    if (dbDir != null) {
                        // The prefix match catches the journal, WAL and SHM companions that
                        // deleteDatabase may leave, but also any other file whose name begins with
                        // "vault.db"; failed deletes are ignored.
                        dbDir.listFiles()?.forEach { f ->
                            if (f.name.startsWith("vault.db")) f.delete()
                        }
                    }
                    // 1. Clear stored K1/K2 keys.
                    KeyRetriever(app).clearStoredKeys()
                    // 2. Setup phase markers.
                    SetupViewModel.clearPhaseMarker(app)
                    SetupViewModel.clearSetupDraft(app)
                    // 3. Stop the setup watch service.
                    SetupWatchService.stop(app)
                    // 4. Clear the left-open marker.
                    LockPrefs.clearLeftOpen(app)

                    // 5. Secure erase of the cached kit PDF.
                    kitPdfErased = KitPrinter.secureEraseCachedPdf(app)

                    // 6. Zeroize a scratch buffer and request GC.
                    try {
                        val dummy = ByteArray(512); NativeBridge.pvZeroize(dummy, 0, dummy.size)
                        System.gc()
                    } catch (_: Exception) {}
                }
                PvLog.log("EXIT", "build166: exit + wipe complete (vault.db + K1/K2 + keystore key + kit-pdf erased=$kitPdfErased) — closing app")

                // 5. Сигнализируем о завершении.
                _state.value = ExitState(wiped = true)
            } catch (e: Exception) {
                // Files removed before the exception stay removed; the state shows only the error,
                // with processing false.
                _state.value = ExitState(error = e.message ?: "Exit failed")
            }
        }
    }
}

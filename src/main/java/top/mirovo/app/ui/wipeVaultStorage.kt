package top.mirovo.app.ui

import android.content.Context
import top.mirovo.app.ui.print.KitPrinter
import top.mirovo.app.ui.viewmodel.SetupViewModel
import top.mirovo.security.CloseReportStore
import top.mirovo.security.KeyRetriever
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.LockPrefs
import top.mirovo.security.session.SetupWatchService

/**
 * Полная очистка хранилища: БД, ключи, маркеры и черновик настройки, кэш PDF и отчёт закрытия.
 * Ошибки не пробрасываются, а только логируются.
 */
internal suspend fun wipeVaultStorage(appCtx: Context) {
    try {
        // Close the open database first so its files are not in use while being deleted.
        SecureDatabase.closeInstance()
        // Удаляем все файлы БД с префиксом vault.db (включая -wal, -shm).
        val dbDir = appCtx.getDatabasePath("vault.db").parentFile
        appCtx.deleteDatabase("vault.db")
        // A prefix sweep catches any leftover vault.db* companion files. A null directory or
        // listing skips the sweep.
        dbDir?.listFiles()?.forEach { if (it.name.startsWith("vault.db")) it.delete() }
        KeyRetriever(appCtx).clearStoredKeys()
        SetupViewModel.clearPhaseMarker(appCtx)
        SetupViewModel.clearSetupDraft(appCtx)
        SetupWatchService.stop(appCtx)
        LockPrefs.clearLeftOpen(appCtx)
        KitPrinter.secureEraseCachedPdf(appCtx)
        CloseReportStore.clear(appCtx)
        PvLog.log(
            "DASHBOARD",
            "b190-pre1: очистка под новое хранилище OK (vault.db + K1/K2 + keystore + маркеры + отчёт закрытия) — переход на setup_fast (шаг 4, b350)",
        )
    } catch (e: Exception) {
        // Any exception skips every later step and is only logged, so the caller cannot tell a
        // partial wipe from a full one.
        PvLog.log("DASHBOARD", "b190-pre1: ошибка очистки под новое хранилище: ${e.message ?: "unknown"}")
    }
}

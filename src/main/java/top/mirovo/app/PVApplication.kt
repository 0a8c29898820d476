package top.mirovo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import top.mirovo.app.ui.i18n.LocaleProvider
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.diag.ResidueAuditor

/**
 * Application-level init. Called once on process start.
 *
 * Stores the locale provider context first, then installs the crash
 * handler, then initialises other singletons.
 */
open class PVApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LocaleProvider.appContext = applicationContext
        CrashHandler.install(this)

        // Init debug and residue loggers, then take a start-up residue snapshot.
        PvLog.init(this)
        ResidueAuditor.init(this)
        ResidueAuditor.snapshot("app-start", "process start (baseline / post-kill residue)")

        // Start the uninstall-detection watcher and create notification
        // channels; failures are logged so the app does not crash on start, and a watcher
        // failure does not keep the channel from being created.
        try {
            NativeBridge.startUninstallWatcher(this)
        } catch (e: Throwable) {
            Log.e("MiroVo", "PVApplication.onCreate failed: ${e.message}", e)
        }
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        val txChannel = NotificationChannel(
            CHANNEL_TX_STATUS, "Transaction Status",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Background TX broadcast and inclusion notifications"
        }
        nm?.createNotificationChannel(txChannel)
    }

    companion object {
        const val CHANNEL_TX_STATUS = "pv_tx_status"
    }
}

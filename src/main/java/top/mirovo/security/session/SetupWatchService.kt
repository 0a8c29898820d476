package top.mirovo.security.session

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import top.mirovo.security.PvLog

/**
 * Держит уведомление в канале «pv_tx_status», пока настройка хранилища ждёт депозит и
 * публикацию плана в сети. start() — при входе в ожидание, stop() — по завершении, выходе или
 * стирании.
 */
class SetupWatchService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("MiroVo: настройка хранилища")
            .setContentText("Ожидание депозита и публикации плана в сети…")
            .setOngoing(true)
            .build()
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, n)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "pv_tx_status"
        private const val NOTIFICATION_ID = 4101

        fun start(ctx: Context) {
            try {
                ctx.startService(Intent(ctx, SetupWatchService::class.java))
            } catch (e: Exception) {
                // A start from the background is refused (IllegalStateException); setup goes on.
                PvLog.log("SETUP", "SetupWatchService.start: ${e.message}")
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SetupWatchService::class.java))
        }
    }
}

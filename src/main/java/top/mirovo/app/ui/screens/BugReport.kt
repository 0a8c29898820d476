/*
 * Builds a plain-text report section by section in one StringBuilder and hands it to the system
 * share chooser. Each optional section, the native log tail and the crash file, sits in its own
 * try, so a failure there skips only that section. The outer try catches anything else, including
 * a failing startActivity, and logs it through PvLog instead of throwing.
 */
package top.mirovo.app.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.mirovo.security.PvLog

/**
 * Сборка и отправка баг-репорта через системный share:
 * строка ошибки + build/устройство + время + tail нативного лога PvLog
 * + (для нативных падений) последний свежий файл mirovo_native_crash_*.txt
 * из Download/MiroVo.
 */
object BugReport {

    fun share(context: Context, source: String, error: String, subject: String) {
        try {
            val sb = StringBuilder()
            sb.appendLine("MiroVo bug report")
            sb.appendLine("========================")
            sb.appendLine("build: 1.0.0-b352-vc344")
            sb.appendLine("device: ${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})")
            sb.appendLine("source: $source")
            sb.appendLine("time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
            sb.appendLine("error: $error")
            try {
                val logPath = PvLog.getLogFilePath()
                val log = logPath?.let { File(it) }
                if (log != null && log.exists() && log.length() > 0) {
                    val bytes = log.readBytes()
                    val cap = 8000
                    // Keeps only the last 8000 bytes: a 10000-byte log starts at offset 2000,
                    // while a log of 8000 bytes or less is copied whole.
                    val start = if (bytes.size > cap) bytes.size - cap else 0
                    sb.appendLine("\n--- native_debug.log (tail) ---")
                    sb.append(String(bytes, start, bytes.size - start, Charsets.UTF_8))
                }
            } catch (_: Exception) {}
            // Свежий tombstone нативного краша (для нативных падений)
            try {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiroVo")
                // Picks the newest matching file by modification time. listFiles returns null when
                // the directory is absent, which gives a null crash and the "no files" line.
                val crash = dir.listFiles { f ->
                    f.name.startsWith("mirovo_native_crash_") && f.name.endsWith(".txt")
                }?.maxByOrNull { it.lastModified() }
                if (crash != null && crash.exists() && crash.length() > 0) {
                    val bytes = crash.readBytes()
                    // Берём начало файла + хвост
                    val head = 6000
                    val part = bytes.copyOfRange(0, minOf(head, bytes.size))
                    sb.appendLine("\n--- native crash: ${crash.name} (size ${bytes.size} B) HEAD ---")
                    sb.append(String(part, Charsets.UTF_8))
                    if (bytes.size > head) {
                        // The tail is up to 2000 bytes taken after the head, so the two never
                        // overlap. A 7000-byte file gives a head of 0–6000 and a tail of 6000–7000
                        // (1000 bytes), and a 10000-byte file gives a tail of 8000–10000.
                        val tail = minOf(2000, bytes.size - head)
                        val s = bytes.size - tail
                        sb.appendLine("\n--- native crash TAIL ---")
                        sb.append(String(bytes, s, bytes.size - s, Charsets.UTF_8))
                    }
                } else {
                    sb.appendLine("\n--- native crash: файлов нет ---")
                }
            } catch (_: Exception) {}
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, sb.toString())
            }
            // The chooser title reuses the subject. The log entry below is written only if
            // startActivity returns without throwing.
            context.startActivity(Intent.createChooser(share, subject))
            PvLog.log("BUGREPORT", "share: source=$source err=${error.take(80)}")
        } catch (e: Exception) {
            PvLog.log("BUGREPORT", "share failed: ${e.message ?: "?"}")
        }
    }
}

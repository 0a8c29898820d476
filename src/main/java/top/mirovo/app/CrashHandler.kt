package top.mirovo.app

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashHandler {

    private const val TAG = "MiroVo-Crash"
    private const val DIR_NAME = "MiroVo"
    private const val FILE_PREFIX = "mirovo_crash_"

    @Volatile
    private var crashFile: String? = null

    /**
     * Installs a global UncaughtExceptionHandler that writes a crash
     * report to Downloads/MiroVo/ before delegating to the
     * previously installed handler, if any. The report includes:
     *
     * - App version
     * - Device info (MANUFACTURER, MODEL, SDK)
     * - Stack trace of the crashing thread
     * - The last 200 error-level logcat lines, if readable
     * - Timestamp
     */
    fun install(app: Application) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val file = writeCrashToFile(app, thread, throwable)
                crashFile = file
                Log.e(TAG, "Crash saved to: $file", throwable)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to write crash file", e)
            }
            // Delegate to the original handler so the crash is not swallowed.
            defaultHandler?.uncaughtException(thread, throwable)
        }
        Log.i(TAG, "CrashHandler installed")
    }

    /** All crash files found in the MiroVo Downloads directory,
     *  including native crash files, newest first. */
    fun allCrashFiles(): List<File> {
        val dir = crashDir() ?: return emptyList()
        if (!dir.exists()) return emptyList()
        return dir.listFiles { f ->
            f.name.startsWith(FILE_PREFIX) || f.name.startsWith("mirovo_native_crash_")
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /** Returns the internal crash dump, or null if it is missing or empty. */
    fun lastInternalCrashFile(context: Context): File? {
        return try {
            val f = File(context.filesDir, "pv_crash_last.txt")
            if (f.exists() && f.length() > 0) f else null
        } catch (_: Exception) {
            null
        }
    }

    private fun crashDir(): File? {
        return try {
            val downloads = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )
            val dir = File(downloads, DIR_NAME)
            if (!dir.exists()) dir.mkdirs()
            if (dir.exists()) dir else null
        } catch (e: Exception) {
            Log.e(TAG, "crashDir failed: ${e.message}")
            null
        }
    }

    private fun writeCrashToFile(app: Application, thread: Thread, throwable: Throwable): String? {
        val dir = crashDir() ?: return null
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "$FILE_PREFIX${ts}.txt")

        val sw = StringWriter()
        val pw = PrintWriter(sw)
        pw.println("=== MiroVo Crash Report ===")
        pw.println("Timestamp: ${Date()}")
        pw.println("App version: build 344 (1.0.0-b352-vc344)")
        pw.println("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        pw.println("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        pw.println("ABI: ${Build.SUPPORTED_ABIS.joinToString(",")}")
        pw.println("Thread: ${thread.name} (id=${thread.id})")
        pw.println()
        pw.println("=== Stack Trace ===")
        throwable.printStackTrace(pw)
        pw.println()

        // Chain: the throwable itself followed by its causes
        pw.println("=== Caused by chain ===")
        var cause: Throwable? = throwable
        while (cause != null) {
            pw.println("Cause: ${cause.javaClass.name}: ${cause.message}")
            cause = cause.cause
        }
        pw.println()

        // Last 200 error-level logcat lines (if readable)
        pw.println("=== App logcat (last 200 E-level) ===")
        try {
            val proc = ProcessBuilder("logcat", "-d", "-t", "200", "*:E")
                .redirectErrorStream(true)
                .start()
            val lines = proc.inputStream.bufferedReader().readText()
            pw.print(lines)
        } catch (e: Exception) {
            pw.println("(logcat not available: ${e.message})")
        }
        pw.flush()

        val content = sw.toString()
        file.writeText(content)

        // Secondary dump to app internal storage (survives dir deletion)
        try {
            val internal = File(app.filesDir, "pv_crash_last.txt")
            internal.writeText(content)
        } catch (_: Exception) {}

        // Also append a brief entry to the existing native debug log
        try {
            val dbg = File(dir, "native_debug.log")
            if (dbg.exists()) {
                FileOutputStream(dbg, true).bufferedWriter(Charsets.UTF_8).use { b ->
                    b.append("[CRASH] ").append(Date().toString()).append(" ")
                        .append(throwable.javaClass.name).append(": ")
                        .append(throwable.message ?: "no message")
                        .append(" — полный отчёт: ").append(file.absolutePath).append("\n")
                }
            }
        } catch (_: Exception) {}

        return file.absolutePath
    }
}

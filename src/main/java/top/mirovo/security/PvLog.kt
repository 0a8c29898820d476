package top.mirovo.security

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Диагностический файловый лог прямо на устройстве, без сторонних сервисов.
 *
 * Папка выбирается по приоритету: External Public Downloads/MiroVo → getExternalFilesDir
 * (App Specific) → внутренний storage как последний резерв.
 *
 * При свежей установке удаляются логи, оставшиеся в Downloads от прежней установки.
 *
 * Breadcrumb — при первой удачной записи в non-public папку пишем ОДНУ строку в
 *   Downloads о том, куда продолжить искать.
 *
 * Принципы:
 *  - Активный файл — `native_debug.log` в выбранной папке.
 *  - File > 2 MB → переименовываем в `native_debug_prev.log`, начинаем свежий.
 *  - Запись через `File.appendText` сразу.
 *  - Ошибки записи не пробрасываются — try/catch внутри каждого вызова.
 */
object PvLog {
    private const val ROTATE_BYTES: Long = 2_000_000
    private const val RING_LINES = 1200
    private val writeLock = Any()
    private val ringBuf = ArrayDeque<String>()

    @Volatile private var dir: File? = null
    @Volatile private var deniedDirs: Set<String> = emptySet()
    @Volatile private var breadcrumbWritten = false
    @Volatile private var staleMarked = false
    @Volatile private var buildTag = "unknown"
    @Volatile private var currentName = "native_debug.log"
    @Volatile private var appContext: Context? = null

    /**
     * A new SimpleDateFormat per call, because one instance must not be shared across threads.
     */
    private fun nowStamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            buildTag = "v${pi.versionName ?: "?"}(${pi.versionCode})"
        } catch (_: Exception) { buildTag = "unknown" }

        // Удалить устаревший Downloads-снапшот, чтобы не путал в Files.
        try {
            val legacy = File(publicDownloadDir(), "native_debug_current.txt")
            if (legacy.exists()) legacy.delete()
        } catch (_: Exception) {}

        // Очистка логов прежней установки — до ротации сессии.
        cleanupPreviousInstallLogs(ctx)
        // Каждый запуск начинается со свежего файла.
        rotateForNewSession()
        // Cleanup runs before session rotation, so a previous install's native_debug.log in
        // Downloads is deleted instead of being renamed to native_debug_prev.log.
        log("INIT", "=== PV session start: build=$buildTag | sdk=${Build.VERSION.SDK_INT} | device=${Build.MODEL} ===")
    }

    /** Кандидаты к записи по приоритету — `External Public Downloads → App-Specific External → internal`. */
    private fun candidates(): List<File> {
        // Before init() there are no candidates, so getDir() returns null and log() only fills the
        // in-memory ring.
        val ctx = appContext ?: return emptyList()
        val list = mutableListOf<File>()
        @Suppress("DEPRECATION")
        val pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (pub != null) list.add(File(pub, "MiroVo"))
        @Suppress("DEPRECATION")
        val appExt = ctx.getExternalFilesDir(null)
        if (appExt != null) list.add(File(appExt, "MiroVo"))
        list.add(File(ctx.filesDir, "MiroVo"))
        return list
    }

    /** Primar Public Downloads — где хотелось бы писать, используется breadcrumb-хинтом пользователю. */
    @Suppress("DEPRECATION")
    private fun publicDownloadDir(): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MiroVo")

    /** Возвращает рабочий directory — первый из `candidates()`, куда удалось писать. */
    private fun getDir(): File? {
        // Кэш-путь — сначала lock-free fast path.
        val cached = dir
        // The cached dir is rechecked on every call, so a folder that was removed or lost write
        // access makes the next call pick a directory again.
        if (cached != null && cached.isDirectory && cached.canWrite()) return cached
        synchronized(this) {
            val cached2 = dir
            if (cached2 != null && cached2.isDirectory && cached2.canWrite()) return cached2
            val primary = publicDownloadDir()
            for (cand in candidates()) {
                // A path added after a failed append stays skipped for the rest of the process.
                if (deniedDirs.contains(cand.absolutePath)) continue
                try {
                    if (!cand.exists()) cand.mkdirs()
                    if (cand.isDirectory && cand.canWrite()) {
                        dir = cand
                        android.util.Log.i("MiroVo", "PvLog dir: ${cand.absolutePath}")
                        // Breadcrumb — отметочка в публичный, куда продолжаем писать
                        if (!breadcrumbWritten && cand.absolutePath != primary.absolutePath) {
                            breadcrumbWritten = true
                            try {
                                primary.mkdirs()
                                File(primary, "native_debug.log").appendText(
                                    "[${nowStamp()}] [INIT] b180: записи лога продолжаются в ${cand.absolutePath}/native_debug.log (Download был недоступен)\n"
                                )
                            } catch (_: Exception) {}
                        }
                        // Помечаем «устаревшие» логи В ДРУГИХ кандидатах: переименовываем их в
                        // `native_debug_inactive.log` (или удаляем, если такой уже есть), чтобы
                        // `native_debug.log` существовал только в актуальной папке.
                        if (!staleMarked) {
                            // This runs only on the first directory choice in the process; a later
                            // switch after a write failure leaves other folders alone.
                            staleMarked = true
                            for (c in candidates()) {
                                // The public folder is skipped: its log holds the breadcrumb.
                                if (c.absolutePath != cand.absolutePath && c.absolutePath != primary.absolutePath) {
                                    try {
                                        val oldMain = File(c, "native_debug.log")
                                        // Empty files are left in place.
                                        if (oldMain.exists() && oldMain.length() > 0) {
                                            val inactive = File(c, "native_debug_inactive.log")
                                            // An existing native_debug_inactive.log is kept and
                                            // the newer native_debug.log is deleted instead.
                                            if (!inactive.exists()) oldMain.renameTo(inactive)
                                            else oldMain.delete()
                                            android.util.Log.i("MiroVo", "PvLog stale marked: ${inactive.parent}")
                                        }
                                    } catch (_: Exception) {}
                                }
                            }
                        }
                        return cand
                    }
                } catch (_: Exception) { /* try next */ }
            }
            // No writable candidate: log() keeps lines only in the ring.
            return null
        }
    }

    private fun rotateIfNeeded(f: File) {
        try {
            // The check runs before each append, so the file can pass 2_000_000 bytes by one line
            // before it rotates.
            if (f.exists() && f.length() > ROTATE_BYTES) {
                // Текущий файл переименовывается в `native_debug_prev.log` (старый prev удаляется).
                val prev = File(f.parentFile, "native_debug_prev.log")
                if (prev.exists()) prev.delete()
                // renameTo only reports a boolean, so the result is confirmed by checking that the
                // target exists and the source is gone.
                if (f.renameTo(prev) && prev.exists() && !f.exists()) {
                    // Ротация удалась — следующая запись создаст новый файл
                    return
                }
                // Fallback: rename в prev не сработал — переименовываем в файл с timestamp'ом.
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val stamped = File(f.parentFile, "native_debug_$stamp.log")
                if (f.renameTo(stamped) && stamped.exists() && !f.exists()) {
                    // The old lines stay in the stamped file; writing goes on in a fresh one.
                    currentName = "native_debug.log"
                    return
                }
                // Если не прошёл и этот rename — обнуляем файл и пишем поверх.
                currentName = "native_debug.log"
                // Last resort: the old content is lost, and writing restarts in native_debug.log.
                f.writeText("")
            }
        } catch (_: Exception) {}
    }

    /**
     * Ротация в НАЧАЛЕ сессии — одна на `init()`, не на каждую `log()`.
     * Если native_debug.log непустой (от прошлых ранов процесса), уезжаем его в
     * native_debug_prev.log и пишем текущую сессию в свежий файл. last run всё ещё под рукой,
     * логи отдельных сессий не мешаются построчно.
     */
    private fun rotateForNewSession() {
        try {
            val d = getDir() ?: return
            val main = File(d, "native_debug.log")
            // A missing or empty file has nothing worth keeping from the previous run.
            if (!main.exists() || main.length() == 0L) { currentName = "native_debug.log"; return }
            val prev = File(d, "native_debug_prev.log")
            if (prev.exists()) prev.delete()
            if (main.renameTo(prev) && prev.exists() && !main.exists()) {
                currentName = "native_debug.log"   // rename удался — стартуем с нуля
                return
            }
            // Fallback: rename не прошёл — пробуем файл с timestamp'ом, иначе обнуляем и пишем поверх.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val stamped = File(d, "native_debug_$stamp.log")
            if (main.renameTo(stamped) && stamped.exists() && !main.exists()) {
                // The previous session stays in the stamped file; this one starts a fresh log.
                currentName = "native_debug.log"
            } else {
                // Both renames failed, so the previous session's lines are dropped.
                currentName = "native_debug.log"; main.writeText("")
            }
        } catch (_: Exception) {}
    }

    /**
     * Удаляет логи прежней установки из публичной папки Downloads.
     *
     * Маркер `filesDir/pv_install_marker.txt` пропадает при удалении приложения. Если маркер
     * есть — очистка уже сделана, ничего не трогаем. Если маркера нет и `lastUpdateTime`
     * отличается от `firstInstallTime` меньше чем на минуту (свежая установка) — удаляем
     * файлы `native_debug*` и `mirovo_crash*`. Затем маркер записывается.
     */
    private fun cleanupPreviousInstallLogs(ctx: Context) {
        try {
            val marker = File(ctx.filesDir, "pv_install_marker.txt")
            val pm = ctx.packageManager
            val pi = pm.getPackageInfo(ctx.packageName, 0)
            // The marker is checked only after getPackageInfo succeeds; if that call throws,
            // nothing is deleted and no marker is written.
            if (marker.exists()) return
            // A gap under 60 s means no update since install. Example: installed at T and updated
            // at T+2 days gives 172 800 000 ms, so nothing is deleted.
            if (Math.abs(pi.lastUpdateTime - pi.firstInstallTime) < 60_000L) {
                var removed = 0
                val downloadDir = publicDownloadDir()
                if (downloadDir.isDirectory) {
                    downloadDir.listFiles()?.forEach { f ->
                        if (f.isFile && (f.name.startsWith("native_debug") || f.name.startsWith("mirovo_crash"))) {
                            try { if (f.delete()) removed++ } catch (_: Exception) {}
                        }
                    }
                }
                android.util.Log.i("MiroVo", "PvLog fresh-install cleanup: removed=$removed")
            }
            // The marker is written even when no cleanup ran, so this check happens only once per
            // install.
            marker.writeText("firstInstall=${pi.firstInstallTime} lastUpdate=${pi.lastUpdateTime}\n")
        } catch (_: Exception) {}
    }

    fun log(tag: String, msg: String, throwable: Throwable? = null) {
        try {
            val sb = StringWriter()
            val pw = PrintWriter(sb)
            pw.print("[${nowStamp()}] [$tag] $msg")
            if (throwable != null) { pw.print(": "); throwable.printStackTrace(pw) }
            pw.println()
            val line = sb.toString()
            // Кольцо в памяти — снимок лога даже когда папка недоступна.
            synchronized(writeLock) {
                // The ring is filled before any disk access, so ringSnapshot() still has the line
                // when every folder fails.
                ringBuf.addLast(line)
                // Only the newest 1200 lines are kept; older ones are dropped first.
                while (ringBuf.size > RING_LINES) ringBuf.removeFirst()
            }
            // Lock order is writeLock, then the PvLog monitor taken inside getDir().
            synchronized(writeLock) {
                val d = getDir() ?: return
                val f = File(d, currentName)
                try {
                    rotateIfNeeded(f); f.appendText(line)
                } catch (_: Exception) {
                    // The failing folder is denied, and the same line is retried once in the next
                    // candidate.
                    dir = null
                    deniedDirs = deniedDirs + d.absolutePath
                    val d2 = getDir() ?: return
                    val f2 = File(d2, currentName)
                    rotateIfNeeded(f2)
                    // A second failure drops the line from disk only; it is still in the ring.
                    try { f2.appendText(line) } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("MiroVo", "PvLog write failed: ${e.message}")
        }
    }

    /** Снимок кольца (~1200 строк). */
    fun ringSnapshot(): String = synchronized(writeLock) { ringBuf.joinToString("") }

    /** Список отвергнутых кандидатов. */
    fun deniedDirsInfo(): String = synchronized(this) { deniedDirs.joinToString("; ") }

    /**
     * Null until the current file has been created by a first write.
     */
    fun getLogFilePath(): String? {
        val d = getDir() ?: return null
        val f = File(d, currentName)
        return if (f.exists()) f.absolutePath else null
    }
}

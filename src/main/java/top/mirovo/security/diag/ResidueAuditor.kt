/*
 * Builds one diagnostic log line that describes what the app leaves behind: the session state,
 * optional flags for in-memory key material, bounded file listings of several data directories,
 * SharedPreferences key names with their types, and row counts of the open database's tables.
 * snapshot reads the Context stored by init, so nothing is logged until init has run. Each section
 * has its own try, so a failing section adds an error tag or nothing while the others still
 * appear. An outer catch keeps any failure from reaching the caller.
 */
package top.mirovo.security.diag

import android.content.Context
import java.io.File
import top.mirovo.security.PvLog
import top.mirovo.security.db.SecureDatabase
import top.mirovo.security.session.SessionManager

/**
 * Аудит остатков. Одной строкой логирует снапшот файлов приложения, preferences,
 * таблиц БД и состояния сессии.
 */
object ResidueAuditor {

    /**
     * Volatile, so a context set by init on one thread is visible to snapshot running on another.
     */
    @Volatile private var appContext: Context? = null

    /**
     * Stores the application context rather than the passed object, so an Activity passed here is
     * not held.
     */
    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /**
     * Дёшево: лог одной строки со снапшотом.
     */
    fun snapshot(scope: String, reason: String,
                 k1InMemory: Boolean? = null, k2InMemory: Boolean? = null,
                 cfgMaterialInMemory: Boolean? = null) {
        try {
            val ctx = appContext ?: return // init не вызывался — тихо выходим
            val sb = StringBuilder(512)
            sb.append("scope=").append(scope).append(" reason=").append(reason)
              .append(" session=").append(SessionManager.state.value?.name ?: "?")
            // Null flags are left out of the line, e.g. snapshot("s", "r", k1InMemory = false)
            // appends only " k1InMemory=false" after the session field.
            if (k1InMemory != null) sb.append(" k1InMemory=").append(k1InMemory)
            if (k2InMemory != null) sb.append(" k2InMemory=").append(k2InMemory)
            if (cfgMaterialInMemory != null) sb.append(" cfgInMemory=").append(cfgMaterialInMemory)
            try {
                val dataDir = ctx.applicationInfo.dataDir
                val files = File(dataDir, "files")
                // The caps 40, 10 and 5 limit how many file entries each area adds; directories do
                // not count toward them.
                sb.append(" | files{").append(tree(files, "files", 40)).append("}")
                val cache = File(dataDir, "cache")
                sb.append(" cache{").append(tree(cache, "cache", 10)).append("}")
                val nb = File(dataDir, "no_backup")
                sb.append(" nobackup{").append(tree(nb, "no_backup", 5)).append("}")
                val prefs = File(dataDir, "shared_prefs")
                sb.append(" prefs{").append(prefs(prefs)).append("}")
            } catch (e: Exception) {
                // An exception here skips the local sections after the failing one, but text
                // already appended stays in the line.
                sb.append(" | files-ERR:").append(e.javaClass.simpleName)
            }
            try {
                // getExternalFilesDir may return null when external storage is unavailable; that
                // case and any exception add nothing.
                val exFiles = ctx.getExternalFilesDir(null)
                if (exFiles != null) {
                    sb.append(" ext{").append(tree(exFiles, "ext", 10)).append("}")
                }
            } catch (_: Exception) { }
            try {
                val db = SecureDatabase.instance
                if (db != null) {
                    sb.append(" | db=open tables{").append(dbTables(db)).append("}")
                } else {
                    // A null instance is reported as closed rather than treated as an error.
                    sb.append(" | db=closed")
                }
            } catch (e: Exception) {
                sb.append(" | db-ERR:").append(e.javaClass.simpleName)
            }
            PvLog.log("RESIDUE", sb.toString())
        } catch (_: Exception) { /* аудит не валит ядро */ }
    }

    /**
     * Обход дерева файлов в ширину: каждая запись «prefix/rel=sizeK», size — в килобайтах.
     * cap ограничивает число записей, чтобы строка лога не разрасталась.
     */
    private fun tree(dir: File, prefix: String, cap: Int): String {
        if (!dir.exists()) return "empty"
        val out = StringBuilder(160)
        var count = 0
        val stack = ArrayDeque<Pair<File, String>>()
        stack.add(dir to "")
        while (stack.isNotEmpty() && count < cap) {
            val (d, prefixInner) = stack.removeFirst()
            // listFiles returns null for an unreadable directory; null and exceptions both skip
            // that directory.
            val children = try { d.listFiles() } catch (_: Exception) { null } ?: continue
            for (c in children) {
                // Only files increment count; the ellipsis appears only when the cap is hit while
                // a listing still has entries left.
                if (count >= cap) { out.append("…"); break }
                val rel = if (prefixInner.isEmpty()) c.name else "$prefixInner/${c.name}"
                if (c.isDirectory) {
                    stack.add(c to rel)
                } else {
                    // Integer division truncates, e.g. 1500 bytes shows as 1K and 900 bytes as 0K.
                    out.append("$prefix/$rel=").append(c.length() / 1024).append("K ")
                    count++
                }
            }
        }
        // An existing directory with no files yields an empty string, not "empty".
        return out.toString().trim()
    }

    /** Список SharedPreferences: имя файла + ключи с типом и длиной остатка строки (без значений). */
    private fun prefs(dir: File): String {
        if (!dir.exists()) return "empty"
        val out = StringBuilder(160)
        // Парсим файл чтением текста: имена ключей с тегами вида <string name="...">, <long name="...">
        // и т.п.
        val xmls = dir.listFiles()?.filter { it.name.endsWith(".xml") } ?: return "empty"
        for (xml in xmls) {
            out.append(xml.nameWithoutExtension).append("[")
            try {
                // find takes only the first match on a line, so at most one key is read per line.
                val keyRe = Regex("""<(\w+) name="([^"]+)"""")
                var keys = 0
                for (line in xml.readLines()) {
                    val m = keyRe.find(line) ?: continue
                    val type = m.groupValues[1]
                    val name = m.groupValues[2]
                    // Counts the trimmed text after the name attribute, e.g. <string
                    // name="a">hello</string> gives 15 characters.
                    val vlen = line.substringAfter("name=\"$name\"").trim().length
                    out.append(name).append(":").append(type).append("(").append(vlen).append("ch) ")
                    if (++keys >= 24) { out.append("…"); break }
                }
            } catch (_: Exception) { out.append("unreadable") }
            out.append("] ")
        }
        return out.toString().trim()
    }

    /** Имена таблиц в зашифрованной БД (не значения) и число записей в каждой — отдельным COUNT. */
    private fun dbTables(db: SecureDatabase): String {
        return try {
            val sb = StringBuilder(160)
            db.openHelper.writableDatabase.apply {
                val tables = arrayListOf<String>()
                // Skips tables whose names start with android_ or room_.
                query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'room_%'")
                    .use { c -> while (c.moveToNext()) tables.add(c.getString(0)) }
                // Tables are counted in alphabetical order, and only the first 14 are counted.
                for (t in tables.sorted().take(14)) {
                    try {
                        // A failing count writes "name=?" and the loop continues.
                        query("SELECT COUNT(*) FROM \"$t\"").use { c ->
                            if (c.moveToFirst()) sb.append(t).append("=").append(c.getLong(0)).append(" ")
                        }
                    } catch (_: Exception) { sb.append(t).append("=? ") }
                }
                if (tables.size > 14) sb.append("…")
            }
            sb.toString().trim()
        } catch (e: Exception) { "ERR:" + e.javaClass.simpleName }
    }
}

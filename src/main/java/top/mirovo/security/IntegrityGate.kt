package top.mirovo.security

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import top.mirovo.security.heir.HeirSessionStore

/**
 * Шлюз целостности APK-файла установщика.
 *
 * [verify] признаёт файл нашим, только если:
 *  - **(1)** это подписанный APK;
 *  - **(2)** versionName архива = версия **установленного** приложения;
 *  - **(3)** **размер + SHA-256** файла = установленный `base.apk`;
 *  - **(4)** установленная подпись не подменена ([TamperDetector.check]), а
 *    **сертификат** архива совпадает с её хешем.
 *
 * ## Первый запуск (нет данных)
 *
 * Если в приложении нет ни сохранённых ключей, ни активной heir-сессии,
 * [isFirstRunNoData] возвращает `true`.
 *
 * Каждый шаг и сбой пишется в [PvLog] с меткой `INTEGRITY`.
 */
object IntegrityGate {

    /**
     * Результат проверки APK.
     */
    sealed class Verdict {
        object Pass : Verdict()
        data class Fail(val reason: String) : Verdict()
    }

    /**
     * Нет ни ключей, ни heir-сессии ⇒ данных ещё нет.
     */
    fun isFirstRunNoData(context: Context): Boolean = try {
        val app = context.applicationContext
        // A failing probe counts as "no data" for that source alone.
        val hasKeys = try { KeyRetriever(app).hasStoredKeys() } catch (_: Exception) { false }
        val hasHeirSession = try { HeirSessionStore.hasSession(app) } catch (_: Exception) { false }
        !hasKeys && !hasHeirSession
    } catch (_: Exception) {
        // If anything outside the probes throws, the result is not first run.
        false
    }

    // ── Доступ к файлу установщика ────────────────────────────────────────────

    /** Есть ли у приложения доступ к внешнему хранилищу для чтения произвольных путей. */
    fun hasInstallerReadAccess(context: Context): Boolean = try {
        // From Android 11, READ_EXTERNAL_STORAGE no longer opens arbitrary paths, and only the
        // all-files grant does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    } catch (_: Exception) { false }

    /** Экран доступа «Все файлы»: сначала для нашего пакета, если он недоступен — общий. */
    fun allFilesSettingsIntent(context: Context): Intent {
        val generic = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        val perApp = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )
        return try {
            // Some devices have no screen for the per-app action, so the generic list is used
            // instead, including when resolution throws.
            if (perApp.resolveActivity(context.packageManager) != null) perApp else generic
        } catch (_: Exception) {
            generic
        }
    }

    /** С чего начинаем листать дерево, если пользователь ещё не выбирал каталог. */
    fun defaultBrowseDir(): File = try {
        @Suppress("DEPRECATION")
        val dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (dl.exists()) dl else Environment.getExternalStorageDirectory()
    } catch (_: Exception) {
        File("/storage/emulated/0")
    }

    /**
     * Содержимое каталога для встроенного file-picker'а:
     * сначала папки, потом `.apk` (файлы с `mirovo` в имени — вверху группы,
     * остальные APK тоже показываются).
     *
     * Если `listFiles()` вернул `null` — пустой список; исключение пишется в [PvLog.log].
     */
    fun listDirForBrowse(dir: File): List<File> {
        return try {
            // listFiles() returns null for a missing path, a path that is not a directory, or a
            // read that was denied.
            val children = dir.listFiles() ?: return emptyList()
            val dirs = children.filter { it.isDirectory }.sortedBy { it.name.lowercase(Locale.ROOT) }
            val apks = children.filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) }
                .sortedWith(
                    compareBy(
                        { !it.name.lowercase(Locale.ROOT).contains("mirovo") },
                        { it.name.lowercase(Locale.ROOT) },
                    ),
                )
            dirs + apks
        } catch (e: Exception) {
            PvLog.log("INTEGRITY", "B1-ред.3: список каталога не удался: ${e.message ?: "?"}")
            emptyList()
        }
    }

    /** Сколько файлов в каталоге **не** `*.apk`. */
    fun hiddenNonApkCount(dir: File): Int = try {
        dir.listFiles()?.count { it.isFile && !it.name.endsWith(".apk", ignoreCase = true) } ?: 0
    } catch (_: Exception) { 0 }

    /** Кто установил приложение; `"null"`, если установщик не указан. */
    fun installerSource(context: Context): String = try {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = pm.getInstallSourceInfo(context.packageName)
            val installing = info.installingPackageName ?: "null"
            val initiating = info.initiatingPackageName ?: "null"
            "$installing(init=$initiating)"
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName) ?: "null"
        }
    } catch (e: Exception) {
        "unknown(${e.javaClass.simpleName})"
    }

    /**
     * Авто-поиск кандидатов: обычным file-API (Download + Download/MiroVo),
     * а если ничего не найдено — через MediaStore на Android 10+.
     */
    fun findInstallerCandidates(context: Context): List<File> {
        // A linked map keeps discovery order and keeps one entry per absolute path.
        val found = linkedMapOf<String, File>() // absolutePath → файл (дедуп между источниками)

        // Статус каждого шага пишется в журнал, чтобы поиск можно было разобрать по логу.
        val hasAllFiles = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
            else ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        } catch (e: Exception) { false }
        PvLog.log("INTEGRITY", "b338 автопоиск: allFiles=$hasAllFiles, sdk=${Build.VERSION.SDK_INT}")

        // 1. Файловое сканирование Download + Download/MiroVo.
        try {
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            for (dir in listOf(downloads, File(downloads, "MiroVo"))) {
                // The MiroVo subfolder is often absent. A null here skips only that
                // directory.
                val children = dir.listFiles()
                if (children == null) {
                    PvLog.log("INTEGRITY", "b338: ${dir.absolutePath}: listFiles()=null " +
                        "(каталог отсутствует или чтение не прошло)")
                    continue
                }
                val candidates = children.filter {
                    it.isFile && it.name.lowercase(Locale.ROOT).contains("mirovo") &&
                        it.name.endsWith(".apk", true)
                }
                PvLog.log("INTEGRITY", "b338: ${dir.absolutePath}: всего=${children.size}, " +
                    "по маске *mirovo*.apk=${candidates.size}" +
                    (if (candidates.isNotEmpty()) " → ${candidates.joinToString(", ") { it.name }}" else ""))
                candidates.forEach { found[it.absolutePath] = it }
            }
        } catch (e: Exception) {
            PvLog.log("INTEGRITY", "File-поиск Download не удался: ${e.message ?: "?"}")
        }

        // 2. MediaStore fallback — только когда file-поиск не нашёл ни одного кандидата;
        //    найденные записи копируются в кэш.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && found.isEmpty()) {
            try {
                val collection: Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val projection = arrayOf(
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.DATE_MODIFIED,
                )
                val selection = "${MediaStore.Downloads.RELATIVE_PATH} LIKE ? AND " +
                    "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
                // SQLite LIKE ignores ASCII case, so mixed-case names such as MiroVo.apk
                // also match.
                val args = arrayOf("Download%", "%mirovo%.apk")
                val sort = "${MediaStore.Downloads.DATE_MODIFIED} DESC"
                val cursor = context.contentResolver.query(collection, projection, selection, args, sort)
                if (cursor == null) {
                    PvLog.log("INTEGRITY", "b338: MediaStore Downloads: query=null")
                } else {
                    cursor.use { cur ->
                        PvLog.log("INTEGRITY", "b338: MediaStore Downloads: строк по маске=${cur.count}")
                        while (cur.moveToNext()) {
                            // Column indices follow the projection order: 0 is _ID and 1 is
                            // DISPLAY_NAME.
                            val id = cur.getLong(0)
                            val name = cur.getString(1) ?: "installer_$id.apk"
                            val uri = ContentUris.withAppendedId(collection, id)
                            // The cache file name comes from the display name, so rows with the
                            // same name write to one cache file, and the map keeps a single entry
                            // for that path.
                            copyUriToCache(context, uri, "integrity_$name")?.let { found[it.absolutePath] = it }
                        }
                    }
                }
            } catch (e: Exception) {
                PvLog.log("INTEGRITY", "MediaStore-поиск не удался: ${e.message ?: "?"}")
            }
        }

        return found.values.toList()
    }

    /**
     * Берёт НОВЕЙШИЙ (по `lastModified`) кандидат, чья версия **совпадает с установленной**.
     *
     * Возвращает `null`, если ни один кандидат не прошёл проверку версии.
     */
    fun pickInstallerFile(context: Context, candidates: List<File>): File? {
        val packageManager = context.packageManager
        val installedVersion = try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (e: Exception) { "?" }
        PvLog.log("INTEGRITY", "b338 выбор: установлена версия=$installedVersion, кандидатов=${candidates.size}")
        val matching = candidates.mapNotNull { file ->
            val archiveVersion = try {
                @Suppress("DEPRECATION")
                packageManager.getPackageArchiveInfo(file.absolutePath, 0)?.versionName
            } catch (e: Exception) { null }
            if (archiveVersion == null) {
                PvLog.log("INTEGRITY", "b338: ${file.name}: версия архива не читается (не АПК или файл нечитаем)")
                return@mapNotNull null
            }
            PvLog.log("INTEGRITY", "b338: ${file.name}: версия=$archiveVersion" +
                (if (archiveVersion == installedVersion) " — совпала" else " — НЕ совпала с установленной"))
            // An older version or a newer one is dropped here as well. Only an exact versionName
            // match is kept.
            if (archiveVersion == installedVersion) file to file.lastModified() else null
        }
        if (matching.isEmpty()) {
            PvLog.log("INTEGRITY", "b338: ни один кандидат не совпал с версией $installedVersion " +
                "— файл текущей версии не найден (диалог Б4)")
        }
        // maxByOrNull returns null when nothing matched. On equal lastModified values, the first
        // candidate in list order wins.
        return matching.maxByOrNull { it.second }?.first
    }

    /** Копирует содержимое Uri в файл [name] в кэше приложения. */
    fun copyUriToCache(context: Context, uri: Uri, name: String): File? { return try {
        val out = File(context.cacheDir, name)
        // A null stream returns null without creating the file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { dst -> input.copyTo(dst) }
        } ?: return null
        out
    } catch (e: Exception) {
        PvLog.log("INTEGRITY", "SAF-копия не удалась: ${e.message ?: "?"}")
        null
    } }

    // ── Проверка идентичности ─────────────────────────────────────────────────

    /**
     * Проверяет, что [file] — подписанный APK, совпадающий с установленным
     * ПОБАЙТОВО (размер+SHA-256), с той же versionName, а его сертификат
     * совпадает с подписью установленного приложения (см. общий KDoc).
     *
     * Причины [Verdict.Fail] пишутся в журнал.
     */
    fun verify(context: Context, file: File): Verdict {
        fun fail(reason: String): Verdict {
            PvLog.log("INTEGRITY", "INTEGRITY-FAIL: $reason (file=${file.name})")
            return Verdict.Fail(reason)
        }

        val pm = context.packageManager

        // (a) установленный пакет и его сигнатура
        val installed = try {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: Exception) { null } ?: return fail("no-pkg-info")
        val installedVersion = installed.versionName ?: return fail("no-installed-version")
        val installedPath = installed.applicationInfo?.sourceDir ?: return fail("no-sourceDir")
        val installedApk = File(installedPath)
        if (!installedApk.exists() || installedApk.length() <= 0L) return fail("installed-apk-unreadable")

        // (b) архив: подпись + версия
        val archive = try {
            pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (e: Exception) { null }
        // A null signingInfo means the file did not parse as a signed APK.
        val si = archive?.signingInfo ?: return fail("archive-not-signed-apk")
        val archiveVer = archive.versionName ?: return fail("no-archive-version")

        // (c) versionName == установленному
        if (archiveVer != installedVersion) {
            return fail("build-mismatch(archive=$archiveVer,installed=$installedVersion)")
        }

        // (d) размер + SHA-256 = байт-в-байт как у установленного файла
        val aSize = file.length()
        val iSize = installedApk.length()
        // File.length() returns 0 for a missing or unreadable file, so this also catches a file
        // that disappeared after it was picked.
        if (aSize <= 0L || iSize <= 0L) return fail("size-unavailable")
        if (aSize != iSize) return fail("size-mismatch(file=$aSize,installed=$iSize)")
        val aSha = sha256File(file) ?: return fail("hash-unreadable(file)")
        val iSha = sha256File(installedApk) ?: return fail("hash-unreadable(installed)")
        if (!aSha.equals(iSha, ignoreCase = true)) return fail("sha256-mismatch")

        // (e) установленная подпись не подменена (TamperDetector) + сертификат
        //     файла совпадает с её хешем.
        val identity = try {
            // The installed signature must be intact before its hash can serve as the reference
            // for the archive certificate. A throw or a null result both fail the check.
            TamperDetector(context.applicationContext).check()
        } catch (_: Exception) { null }
            ?: return fail("signature-check-unavailable")
        if (identity.isTampered) {
            // Only a 16-character prefix of the hash goes to the log.
            return fail("installed-signature-mismatch(${identity.signatureHash.take(16)}…)")
        }
        val archiveSignatures = si.apkContentsSigners?.toList()
        // Only the first signer is compared. A null signer array or an empty one fails as
        // archive-no-certificate.
        val archiveCertBytes = archiveSignatures?.firstOrNull()?.toByteArray() ?: return fail("archive-no-certificate")
        val archiveCertHash = MessageDigest.getInstance("SHA-256")
            .digest(archiveCertBytes)
            .joinToString("") { "%02x".format(it) }
        if (!archiveCertHash.equals(identity.signatureHash, ignoreCase = true)) {
            return fail("file-signature-mismatch(${archiveCertHash.take(16)}…)")
        }

        PvLog.log("INTEGRITY", "INTEGRITY-OK: size=$aSize, sha256=${aSha.take(16)}…, sig=${archiveCertHash.take(16)}…")
        return Verdict.Pass
    }

    private fun sha256File(f: File): String? = try {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read() returns -1 at end of stream. With a non-empty buffer it never returns 0,
                // so this loop cannot spin.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { null }
}

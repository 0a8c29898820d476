/*
 * Gathers root indicators from file presence, build tags, the SELinux enforce file and installed
 * packages, and turns each match into a reason string. Each call to check rescans everything; the
 * only state is the Context used for package lookups.
 */
package top.mirovo.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Признаки рута на устройстве: su/BusyBox в обычных путях, следы Magisk, сборка с test-keys,
 * SELinux в режиме permissive, установленные root-менеджеры. Тексты причин начинаются так, как
 * их разбирает [SigningGate] («su binary found», «/sbin/.magisk», «/debug_ramdisk», «BusyBox»,
 * «SELinux»).
 */
class RootDetector(private val context: Context) {

    data class RootCheckResult(val isRooted: Boolean, val reasons: List<String>)

    fun check(): RootCheckResult {
        val reasons = ArrayList<String>()
        for (dir in BIN_DIRS) {
            // Each directory string ends in a slash, so plain concatenation gives the full path,
            // for example "/system/xbin/su".
            if (File(dir, "su").exists()) reasons.add("su binary found: ${dir}su")
            if (File(dir, "busybox").exists()) reasons.add("BusyBox found: ${dir}busybox")
        }
        for (p in MAGISK_PATHS) if (File(p).exists()) reasons.add("Magisk found: $p")
        if (Build.TAGS?.contains("test-keys") == true) reasons.add("build signed with test-keys")
        /**
         * If the enforce file is unreadable the value becomes "", which is not "0", so missing
         * access never reports permissive.
         */
        val enforce = try { File("/sys/fs/selinux/enforce").readText().trim() } catch (_: Exception) { "" }
        if (enforce == "0") reasons.add("SELinux permissive")
        for (pkg in ROOT_APPS) {
            try {
                // Returning normally means the package is installed; an absent package throws
                // NameNotFoundException, which is ignored.
                context.packageManager.getPackageInfo(pkg, 0)
                reasons.add("root app installed: $pkg")
            } catch (_: PackageManager.NameNotFoundException) { }
        }
        /**
         * Rooted means at least one reason was found.
         */
        return RootCheckResult(reasons.isNotEmpty(), reasons)
    }

    private companion object {
        val BIN_DIRS = listOf(
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/su/bin/", "/vendor/bin/"
        )
        val MAGISK_PATHS = listOf("/sbin/.magisk", "/debug_ramdisk/.magisk", "/debug_ramdisk/magisk", "/data/adb/magisk")
        val ROOT_APPS = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su", "com.koushikdutta.superuser")
    }
}

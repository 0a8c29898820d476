package top.mirovo.security

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * Проверка целостности подписи APK: SHA-256 сертификата подписи сравнивается с ожидаемым
 * хешем для текущей сборки (debug или release).
 *
 * Пока ожидаемый хеш не вшит (заглушка с [PLACEHOLDER_MARKER]), сборка считается изменённой.
 */
class TamperDetector(private val context: Context) {

    data class TamperCheckResult(
        val isTampered: Boolean,
        val signatureHash: String,
        val canRun: Boolean
    )

    fun check(): TamperCheckResult {
        return try {
            val certBytes =
                currentCertBytes() ?: return TamperCheckResult(true, "no_signature", false)

            val sha256 = MessageDigest.getInstance("SHA-256")
            // Lowercase hex, two characters per byte, so 64 characters for a 32-byte digest.
            val currentHash = sha256.digest(certBytes).joinToString("") { "%02x".format(it) }

            // Разный ОЖИДАЕМЫЙ хеш под сборку.
            val applicationId = context.packageName
            val expectedHash = if (TamperDetector.isDebugBuild(applicationId)) {
                EXPECTED_DEBUG_SIGNATURE_HASH
            } else {
                EXPECTED_RELEASE_SIGNATURE_HASH
            }

            // The case-insensitive comparison also accepts an uppercase expected hash.
            val isValid = !expectedHash.contains(PLACEHOLDER_MARKER) &&
                currentHash.equals(expectedHash, ignoreCase = true)
            TamperCheckResult(!isValid, currentHash, isValid)
        } catch (e: Exception) {
            // Any failure, such as an unknown package name, counts as tampered. The error text
            // goes in the hash field.
            TamperCheckResult(true, "error: ${e.message}", false)
        }
    }

    // Первый сертификат подписи APK; null — если сведений о подписи нет.
    private fun currentCertBytes(): ByteArray? {
        val packageInfo = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Only the first current signer is hashed.
        return packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
    }

    companion object {
        private const val EXPECTED_DEBUG_SIGNATURE_HASH = "9eacef0a0846413dd608995d4eaec0155c1c4a9698b1c4883abc79f96c8682ac"
        private const val EXPECTED_RELEASE_SIGNATURE_HASH = "REPLACE_WITH_RELEASE_CERT_HASH"
        // Вхождение = «ожидаемый хеш ещё не вшит» (шаблон).
        private const val PLACEHOLDER_MARKER = "REPLACE_WITH"

        fun isDebugBuild(packageName: String): Boolean =
            packageName.endsWith(".debug")
    }
}

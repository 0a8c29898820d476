/*
 * Builds a panel for sending a diagnostic log: a heading and hint, the log file's path and size,
 * and a send button. The path comes from PvLog and the size from the file system, both read once
 * when the section first composes. On Android 11 and later, if the app lacks all-files access, an
 * extra button opens system settings to grant it.
 */
package top.mirovo.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.PvLog

@Composable
internal fun AboutShareSection(
    strings: Strings.Bundle,
    shareCtx: android.content.Context,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Text(strings.aboutShareLog, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            text = strings.aboutShareLogHint,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
        )
        Spacer(Modifier.height(6.dp))
        // Log file path and its size; -1 when the size can't be read.
        val logPath = remember { PvLog.getLogFilePath() }
        // File.length returns 0 for a missing file rather than throwing, so -1 comes only from a
        // null path or an exception; remembered without keys, the size isn't refreshed while the
        // section stays composed.
        val logSize = remember {
            logPath?.let {
                val f = File(it)
                runCatching { f.length() }.getOrDefault(-1L)
            } ?: -1L
        }
        // Size is shown in whole kilobytes by integer division: 1500 bytes shows 1, anything under
        // 1024 shows 0, and -1 is clamped to 0 first.
        Text(
            text = if (logPath != null) "$logPath · ${logSize.coerceAtLeast(0) / 1024} КБ" else "(log file not found)",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
            fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        ShareLogButton(
            label = strings.aboutSendReport,
            modifier = Modifier.fillMaxWidth(),
            filled = true,
        )
        // The SDK check comes first, so isExternalStorageManager, which exists only from API 30,
        // is never called on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Environment.isExternalStorageManager()
        ) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    try {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        ).apply {
                            // The package URI points the settings screen at this app's own entry.
                            data = Uri.parse("package:${shareCtx.packageName}")
                        }
                        shareCtx.startActivity(intent)
                    } catch (e: Exception) {
                        // If the per-app screen can't be launched, the general all-files access
                        // list is tried instead; a failure there is dropped and the click does
                        // nothing.
                        try {
                            shareCtx.startActivity(
                                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                            )
                        } catch (e2: Exception) {
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(strings.aboutShareManagePermission) }
        }
    }
}

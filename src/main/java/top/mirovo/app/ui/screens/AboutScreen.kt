/*
 * Renders a scrollable about screen with a back-arrow top bar and a column of cards, each filled
 * from the current strings bundle, followed by helper sections and a crash-log banner. Logs can
 * leave the app in two ways. CrashLogCard sends the tail of a single crash file as plain text.
 * ShareLogButton calls shareDiagnosticLog, which joins the current log, the previous session,
 * crash reports or the in-memory ring buffer into one dump, writes it into the cache and shares it
 * through FileProvider, or sends inline text if the write fails. Each part of the dump is cut to
 * its newest tail.
 */
package top.mirovo.app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import top.mirovo.app.CrashHandler
import top.mirovo.app.ui.i18n.currentStrings
import top.mirovo.security.PvLog

/**
 * Информационный экран «О приложении».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Every label on the screen, including the top bar and the delegated sections at the end, is
    // read from this one bundle t.
    val t = currentStrings()
    // innerPadding is applied before verticalScroll so the scrolling content starts below the top
    // bar; the second 16dp padding then sits inside the scrollable area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(t.about) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The icon takes its accessibility description from the same bundle, so
                        // screen readers follow the selected language.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t.back)
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first card has a title and an intro paragraph, then a lead-in line, four
            // BulletText rows in onSurface color and a closing line.
            Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(t.aboutWhatTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutWha1, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(t.aboutWha2a, style = MaterialTheme.typography.bodyMedium)
                    BulletText(t.aboutWha2b, MaterialTheme.colorScheme.onSurface)
                    BulletText(t.aboutWha2c, MaterialTheme.colorScheme.onSurface)
                    BulletText(t.aboutWha2d, MaterialTheme.colorScheme.onSurface)
                    BulletText(t.aboutWha2e, MaterialTheme.colorScheme.onSurface)
                    Text(t.aboutWha2f, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // The context is captured once here because LocalContext can only be read inside a
            // composable; the onClick below and AboutShareSection both use it later, outside
            // composition.
            val context = LocalContext.current
            Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(t.aboutTrbTitle, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutTrb1, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(t.aboutTrb2, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(t.aboutTrb3, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    // Clicking starts an ACTION_VIEW intent for a web address, so the system picks
                    // whichever app handles it.
                    TextButton(
                        onClick = {
                            val i = Intent(Intent.ACTION_VIEW, "https://docs.example/TROUBLESHOOTING.md".toUri())
                            context.startActivity(i)
                        },
                    ) { Text(t.aboutTrbLink) }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        t.aboutTrb4,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Each tinted card pairs its container color with the matching on-color on every Text,
            // so contrast follows the active color scheme.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        t.aboutArchTitle,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutArch1, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutArch2, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(t.aboutArch3, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        t.aboutArch4,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        t.aboutRelTitle,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutRel1, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutRel2, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutRel3, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t.aboutRel4,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // This card uses primaryContainer with onPrimaryContainer text, and all four body
            // lines share one style.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        t.aboutSecTitle,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutSec1, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutSec2, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutSec3, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutSec4, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodySmall)
                }
            }

            // This card uses secondaryContainer with onSecondaryContainer text, and its last line
            // is bold.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        t.aboutManualTitle,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutManual1, color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutManual2, color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutManual3, color = MaterialTheme.colorScheme.onSecondaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        t.aboutManual4,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The disclaimer card uses the error color pair to stand out from the informational
            // cards.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        t.aboutDisclaimerTitle,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutDisclaimer1, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
                }
            }

            // This card reuses the tertiary pair from the architecture card above.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        t.aboutStarsTitle,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutStars1, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(t.aboutStars2, color = MaterialTheme.colorScheme.onTertiaryContainer, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        t.aboutStars3,
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // PrivacyCardContent(t) is built anew on each recomposition, and with() makes it the
            // receiver so its Content() is called on that instance.
            Card { AboutCardContent(t) }
            Card { with(PrivacyCardContent(t)) { Content() } }
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
                AboutProtectionSection(t)
            }
            // The share section receives the context captured above rather than reading
            // LocalContext again.
            Card { AboutShareSection(t, context) }

            // CrashLogCard emits nothing when there are no crash files, so this final slot can be
            // empty.
            CrashLogCard()
        }
    }
}

/** Баннер со счётчиком crash-логов и кнопками «отправить» для первых трёх.
 *  Показывается только если crash-логи есть. */
@Composable
private fun CrashLogCard() {
    // The context is kept for the click handlers, which start the chooser after composition has
    // finished.
    val context = LocalContext.current
    // remember has no keys, so the file list is read once when the card enters composition; crash
    // files written later appear only after the card leaves composition and comes back.
    val files = remember { CrashHandler.allCrashFiles() }
    // Returning before the Card is emitted means no empty banner is drawn.
    if (files.isEmpty()) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        // Centering applies only to the title, because every button below fills the full width.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The count covers every crash file, while at most three of them get send buttons.
            Text(
                text = "Crash logs: ${files.size}",
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // Одна кнопка «отправить» на каждый лог, не больше трёх.
            files.take(3).forEach { file ->
                val openLog = remember(file, context) {
                    {
                        // remember(file, context) keeps one lambda per file across recompositions.
                        // The intent, and the file read inside it, are built only when the button
                        // is clicked.
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "MiroVo crash log")
                            // The file is read at click time on the calling thread and cut to its last
                            // 50_000 characters, as in shareDiagnosticLog; a removed file reads "(read failed)".
                            putExtra(Intent.EXTRA_TEXT, try { file.readText().takeLast(50_000) } catch (_: Exception) { "(read failed)" })
                        }
                        // Wrapping the intent in a chooser makes the user pick a target every time
                        // instead of reusing a default app.
                        context.startActivity(Intent.createChooser(intent, "Send crash log"))
                    }
                }
                // The button label and the onClick both come from the same file, so a row always
                // sends the log it names.
                Button(onClick = openLog, modifier = Modifier.fillMaxWidth()) {
                    // Show the relative time the crash happened (e.g. "13m ago").
                    val timestamp = android.text.format.DateUtils.getRelativeTimeSpanString(
                        file.lastModified(),
                        System.currentTimeMillis(),
                        android.text.format.DateUtils.MINUTE_IN_MILLIS,
                        android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE,
                    )
                    // The relative time comes from lastModified at composition time and is not
                    // refreshed while the screen stays open. With MINUTE_IN_MILLIS as the
                    // resolution, a crash 40 seconds old still reads in minutes, not seconds.
                    Text("${file.name}  ·  $timestamp")
                }
                // A 4dp gap follows each button, including the last one.
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Строка списка с маркером «•». */
@Composable
internal fun BulletText(text: String, color: Color) {
    // The bullet and the text are separate Texts in a Row, so a long line wraps inside the second
    // Text and stays indented after the marker.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("\u2022 ", color = color, style = MaterialTheme.typography.bodyMedium)
        Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Кнопка «поделиться диагностическим логом».
 *  [filled] — заполненная кнопка, иначе контурная. */
@Composable
fun ShareLogButton(label: String, modifier: Modifier = Modifier, filled: Boolean = false) {
    // Both variants call shareDiagnosticLog with the same label, which also becomes the chooser
    // title, so filled changes only the look.
    val context = LocalContext.current
    if (filled) {
        Button(onClick = { shareDiagnosticLog(context, label) }, modifier = modifier) { Text(label) }
    } else {
        OutlinedButton(onClick = { shareDiagnosticLog(context, label) }, modifier = modifier) { Text(label) }
    }
}

/** Собирает диагностический дамп (текущий журнал, предыдущая сессия, crash-отчёты,
 *  при отсутствии файловых журналов — кольцевой буфер из памяти) и запускает Intent.ACTION_SEND.
 *  Каждая часть обрезается до своего хвоста. */
private fun shareDiagnosticLog(shareCtx: Context, label: String) {
    // This outer try swallows every failure, including errors from FileProvider and startActivity,
    // so a failed share does nothing visible.
    try {
        // A null path leaves logFile null. primary is then empty and mainInfo falls back to the
        // not-found line.
        val logFilePath = PvLog.getLogFilePath()
        val logFile = logFilePath?.let { File(it) }
        // takeLast keeps the newest end. A 250,000-character log loses its first 50,000
        // characters, and a read error yields an empty string instead of aborting.
        val primary = try { logFile?.let { it.readText().takeLast(200_000) } ?: "" } catch (_: Exception) { "" }
        val prev = try {
            // The previous-session file is looked up in the same directory as the current log
            // file.
            val prevFile = File(logFile?.parentFile, "native_debug_prev.log")
            // An empty or missing file adds nothing, not even the header.
            if (prevFile.exists() && prevFile.length() > 0) {
                "\n\n===== предыдущая сессия (native_debug_prev.log) =====\n" + prevFile.readText().takeLast(100_000)
            } else ""
        } catch (_: Exception) { "" }
        val crashText = try {
            // Only the first two external crash files are included, each cut to its last 50,000
            // characters. A file that fails to read still gets its header, followed by the failure
            // marker.
            val ext = CrashHandler.allCrashFiles()
            val internal = CrashHandler.lastInternalCrashFile(shareCtx)
            buildString {
                for (f in ext.take(2)) {
                    append("\n\n===== crash report (${f.name}) =====\n")
                    append(try { f.readText().takeLast(50_000) } catch (_: Exception) { "(read failed)" })
                }
                // The internal crash file is a fallback used only when there are no external crash
                // files, so the two sources never both appear.
                if (ext.isEmpty() && internal != null) {
                    append("\n\n===== crash report (internal pv_crash_last.txt) =====\n")
                    append(try { internal.readText().takeLast(50_000) } catch (_: Exception) { "(read failed)" })
                }
            }
        } catch (_: Exception) { "" }
        // Кольцевой буфер PvLog из памяти — только если файловых журналов нет.
        val ringBlock =
            if (primary.isEmpty() && prev.isEmpty()) {
                "\n\n===== журнал из памяти приложения (файловый журнал недоступен) =====\n" +
                    PvLog.ringSnapshot().takeLast(120_000)
            } else ""
        // mainInfo is the path plus the file size in bytes, with any length error reported as 0.
        // It is built separately because it also goes into EXTRA_TEXT below.
        val mainInfo = logFilePath?.let { logFilePath + " (${try { logFile?.length() ?: 0L } catch (_: Exception) { 0L }} Б)\n\n" } ?: "(log file not found)\n\n"
        // The order is header, current log, previous session, crash reports, ring buffer. Since
        // the ring block appears only when both file logs are empty, the largest body is about
        // 200,000 + 100,000 + 100,000 characters plus headers.
        val logText = mainInfo + primary + prev + crashText + ringBlock
        // Полный дамп пишется в файл в кэше и отправляется через FileProvider.
        val shareFile = try {
            // The file has a fixed name and is overwritten on every share. Any failure in mkdirs
            // or writeText ends as null, which selects the inline-text path.
            val dir = File(shareCtx.cacheDir, "pv_share").apply { mkdirs() }
            File(dir, "pv_log_share.txt").also { it.writeText(logText) }
        } catch (_: Exception) { null }
        // In the fallback branch, mainInfo stays whole and only the joined body is cut to its last
        // 120,000 characters.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "MiroVo diagnostic log")
            if (shareFile != null) {
                // The authority must match a FileProvider whose paths cover pv_share under the
                // cache directory; otherwise getUriForFile throws and the outer catch drops the
                // share.
                val uri = FileProvider.getUriForFile(
                    shareCtx, "${shareCtx.packageName}.fileprovider", shareFile)
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI without having access
                // to the app's cache directory.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // With an attachment, the message body holds only the header line and a note
                // pointing to the attachment.
                putExtra(Intent.EXTRA_TEXT, mainInfo + "(полный журнал — во вложении pv_log_share.txt)\n")
            } else {
                // Запасной вариант: файл не записан — отправляем хвост текста.
                putExtra(Intent.EXTRA_TEXT, mainInfo + (primary + prev + crashText + ringBlock).takeLast(120_000))
            }
        }
        // The label passed in by ShareLogButton becomes the chooser's title.
        shareCtx.startActivity(Intent.createChooser(send, label))
    } catch (_: Exception) {
        // Ошибки отправки игнорируются.
    }
}

/*
 * Gates entry to the app on a self-check of the installer file, moving through phases held in one
 * `phase` state. Startup checks read access and then either asks for it or searches for the
 * installer automatically. A missing file leads to a built-in file browser, and a chosen file is
 * verified. The private helpers below are top-level functions, so they change screen state only
 * through the setter lambdas passed to them. Verification and the file search run on the IO
 * dispatcher; their results are applied back in the composition's coroutine scope.
 */
package top.mirovo.app.ui.screens

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import top.mirovo.app.ui.i18n.Strings
import top.mirovo.security.IntegrityGate
import top.mirovo.security.PvLog

// Экран самопроверки установщика: доступ на чтение → поиск файла установщика → проверка.
// При неудаче — блокировка с предложением удалить программу; при успехе — onPass().
@Composable
fun IntegrityGateScreen(onPass: () -> Unit) {
    // The scope is tied to this composition, so coroutines started by the helpers are cancelled if
    // the screen leaves composition before a verdict arrives.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // язык экрана пока зафиксирован на русском
    val s = remember { Strings.forLang("ru") }
    // The single source of truth for the `when` below; every path, including the lifecycle
    // observer and the permission callback, changes the screen only by writing this value.
    var phase by remember { mutableStateOf(Phase.CHECKING) }
    // Stays empty until a Fail verdict arrives; it is only read when the uninstall button on the
    // BLOCKED screen writes its log line.
    var failReason by remember { mutableStateOf("") }
    // Held as a plain MutableState rather than a delegated var so the list rows and the Up button
    // can reassign it, and so its value can serve as a `remember` key in BROWSE.
    val browseDir = remember { mutableStateOf(IntegrityGate.defaultBrowseDir()) }
    // A `Unit` key runs this once per entry into composition, not on each recomposition. It picks
    // the first phase: PERMISSION when read access is missing, otherwise the automatic search.
    LaunchedEffect(Unit) {
        PvLog.log("INTEGRITY", "старт самопроверки §44.2 (installer=${IntegrityGate.installerSource(ctx)})")
        if (!IntegrityGate.hasInstallerReadAccess(ctx)) {
            PvLog.log("INTEGRITY", "b334: доступ для чтения установщика не выдан — экран разрешения (B1-ред.3)")
            phase = Phase.PERMISSION
        } else {
            // Lambdas are passed instead of the state itself because the helper cannot see this
            // function's local delegated vars.
            autoFindAndVerify(scope, { phase = it }, ctx, { failReason = it })
        }
    }

    // Флаг ставится, когда открыт системный экран «Все файлы»; по ON_RESUME проверяем, выдан ли доступ.
    val awaitingSettings = remember { mutableStateOf(false) }
    // Счётчик для перечитывания списка проводника.
    val browseTick = remember { mutableStateOf(0) }
    // The observer below must be bound to the current owner's lifecycle so it sees ON_RESUME when
    // the user returns from system settings or another app.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner re-registers the observer; `onDispose` removes it so it
    // does not outlive the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME && awaitingSettings.value) {
                // The flag is cleared before access is checked, so a later resume does not run the
                // search again. If access is still missing, nothing changes and the PERMISSION
                // screen stays up.
                awaitingSettings.value = false
                if (IntegrityGate.hasInstallerReadAccess(ctx)) {
                    PvLog.log("INTEGRITY", "b335: «Все файлы» выданы (ON_RESUME) — автопоиск установщика")
                    autoFindAndVerify(scope, { phase = it }, ctx, { failReason = it })
                } else {
                    PvLog.log("INTEGRITY", "b335: возврат из настроек без выдачи — экран разрешения")
                }
            } else if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME && phase == Phase.BROWSE) {
                PvLog.log("INTEGRITY", "b338: ON_RESUME в проводнике — перечитываем список")
                // Reading `phase` here goes through its State, so the check uses the current
                // phase. Bumping the counter changes the `remember` keys in BROWSE and re-reads
                // the folder, which picks up files added while the app was in the background.
                browseTick.value++
            }
        }
        // The registry may replay events up to the current state right after this call; that is
        // harmless while `awaitingSettings` is false and the phase is not BROWSE.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Only used below API 30 by `requestInstallerReadAccess`; the callback runs once the system
    // permission dialog closes.
    val permLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            PvLog.log("INTEGRITY", "b335: READ_EXTERNAL_STORAGE выдан — автопоиск установщика")
            autoFindAndVerify(scope, { phase = it }, ctx, { failReason = it })
        } else {
            // A denial leads back to the explanation screen, where the button can ask again.
            phase = Phase.PERMISSION
        }
    }

    // Consumes the back press so the user cannot leave the gate without a verdict.
    BackHandler(enabled = true) { }                              // системный «назад» здесь ничего не делает
    when (phase) {
        Phase.CHECKING -> {
            Surface(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(24.dp))
                        Text(s.integrityChecking, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        // Запрос доступа на чтение: на Android 11+ — настройки «Все файлы», ниже — READ_EXTERNAL_STORAGE.
        Phase.PERMISSION -> {
            Surface(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.integrityPermTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))
                    Text(s.integrityPermBody, fontSize = 15.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(24.dp))
                    Button(onClick = { requestInstallerReadAccess(ctx, permLauncher, awaitingSettings, { phase = it }) }) { Text(s.integrityPermBtn) }
                }
            }
        }
        // `onDismissRequest` is empty, so tapping outside or pressing back leaves the dialog open;
        // the only way on is the button, which resets the browser to its default folder.
        Phase.NEED_FILE -> AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                // Файл не найден автоматически — открываем встроенный проводник.
                Button(onClick = {
                    browseDir.value = IntegrityGate.defaultBrowseDir()
                    PvLog.log("INTEGRITY", "b334: встроенный проводник — старт в ${browseDir.value.absolutePath}")
                    phase = Phase.BROWSE
                }) { Text(s.integrityNeedFileBtn) }
            },
            title = { Text(s.integrityNeedFileTitle, fontWeight = FontWeight.Bold) },
            text = { Text(s.integrityNeedFileBody, fontSize = 15.sp) },
        )
        Phase.BROWSE -> {
            // Содержимое текущей папки пересчитывается при смене папки или по счётчику обновления.
            val files = remember(browseDir.value, browseTick.value) { IntegrityGate.listDirForBrowse(browseDir.value) }
            // All three values share the same keys, so they are recomputed together: for example,
            // a press of Refresh re-reads the listing, the hidden count and the access state at
            // once.
            val hiddenDots = remember(browseDir.value, browseTick.value) { IntegrityGate.hiddenNonApkCount(browseDir.value) }
            val hasAccess = remember(browseDir.value, browseTick.value) { IntegrityGate.hasInstallerReadAccess(ctx) }
            // This is an exact string comparison against the storage root path; the Up button is
            // hidden only when the paths are equal.
            val isRoot = browseDir.value.absolutePath == android.os.Environment.getExternalStorageDirectory().absolutePath
            Surface(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(16.dp),
                ) {
                    Text(s.integrityBrowseTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(browseDir.value.absolutePath, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    Spacer(Modifier.height(8.dp))
                    Text(s.integrityBrowseHint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                    Spacer(Modifier.height(8.dp))
                    if (!hasAccess) {
                        Text(s.integrityBrowseNoAccess, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, lineHeight = 18.sp)
                        Spacer(Modifier.height(8.dp))
                    } else if (hiddenDots > 0) {
                        Text(s.integrityBrowseHidden.format(hiddenDots), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                    Button(onClick = { browseTick.value++ }) { Text(s.integrityBrowseRefresh) }
                    Spacer(Modifier.height(8.dp))
                    if (!isRoot) {                                       // «Вверх» — пока не в корне хранилища
                        // `parentFile` is null at the filesystem root, so the press then does
                        // nothing instead of setting a null folder.
                        Button(onClick = { browseDir.value.parentFile?.let { browseDir.value = it } }) { Text(s.integrityBrowseUp) }
                        Spacer(Modifier.height(8.dp))
                    }
                    // The placeholder sits above the list; the LazyColumn is still composed even
                    // when it is empty.
                    if (files.isEmpty()) Text("[—]", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                    androidx.compose.foundation.lazy.LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying rows by absolute path keeps row identity stable across re-reads
                        // of the same folder.
                        items(files, key = { it.absolutePath }) { f ->
                            // папка — заходим в неё, файл — проверяем
                            Text(
                                f.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Entering a folder changes `browseDir`, which triggers
                                        // the keyed re-read above. Choosing a file shows the
                                        // spinner at once through `verifyFile`, and the phase then
                                        // becomes DONE or BLOCKED.
                                        if (f.isDirectory) browseDir.value = f
                                        else verifyFile(scope, { phase = it }, ctx, { failReason = it }, f)
                                    }
                                    .padding(vertical = 8.dp),
                            )
                        }
                    }
                }
            }
        }
        Phase.BLOCKED -> {
            Surface(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.integrityBlockedTitle, color = MaterialTheme.colorScheme.error, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))
                    Text(s.integrityBlockedText, fontSize = 16.sp, lineHeight = 24.sp)
                    Spacer(Modifier.height(24.dp))
                    Button(onClick = {                                 // запрос удаления программы, затем закрытие задачи
                        PvLog.log("INTEGRITY", "INTEGRITY-FAIL: $failReason — юзер прочитал §44.3; удаление программы")
                        try {
                            // `ACTION_DELETE` with a `package:` URI asks the system to uninstall
                            // this app. The new-task flag allows the start even if `ctx` is not an
                            // Activity.
                            ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_DELETE, android.net.Uri.parse("package:${ctx.packageName}")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: Exception) {
                            // A failed start is only logged; the task is then still closed by
                            // `finishAffinity`, which does nothing if the context is not an
                            // Activity.
                            PvLog.log("INTEGRITY", "удаление недоступно: ${e.message ?: "?"} — пустышка (Д4)")
                        }
                        (ctx as? android.app.Activity)?.finishAffinity()
                    }) { Text(s.integrityBlockedExitBtn) }
                }
            }
        }
        // `onPass` runs inside an effect rather than during composition, and the `Unit` key means
        // recompositions while in DONE do not call it again.
        Phase.DONE -> { androidx.compose.runtime.LaunchedEffect(Unit) { onPass() } }
    }
}

// Проверка выбранного файла установщика в фоне; результат переключает фазу на DONE или BLOCKED.
private fun verifyFile(
    scope: kotlinx.coroutines.CoroutineScope,
    setPhase: (Phase) -> Unit,
    ctx: android.content.Context,
    setFail: (String) -> Unit,
    file: java.io.File,
) {
    // The spinner is shown before the coroutine starts, so the browser list cannot be tapped again
    // while a check is running.
    setPhase(Phase.CHECKING)
    scope.launch {
        // `verify` runs off the main thread. The `when` below runs back on the scope's dispatcher,
        // so the phase setters are called from the composition's thread.
        val v = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { IntegrityGate.verify(ctx, file) }
        when (v) {
            is IntegrityGate.Verdict.Pass -> { setPhase(Phase.DONE) }
            is IntegrityGate.Verdict.Fail -> {
                // The reason is stored before the phase switches, so the BLOCKED screen always has
                // it available for its log line.
                setFail(v.reason)
                setPhase(Phase.BLOCKED)
            }
        }
    }
}

// Автопоиск файла установщика текущей версии; без доступа — экран разрешения, не найден — диалог выбора.
private fun autoFindAndVerify(
    scope: kotlinx.coroutines.CoroutineScope,
    setPhase: (Phase) -> Unit,
    ctx: android.content.Context,
    setFail: (String) -> Unit,
) {
    // This can be called from startup, from ON_RESUME or from the permission result; each path
    // shows the spinner first.
    setPhase(Phase.CHECKING)
    scope.launch {
        // Access is checked again inside the coroutine, so any caller that reaches this point
        // without access falls back to the explanation screen instead of searching.
        if (!IntegrityGate.hasInstallerReadAccess(ctx)) {
            PvLog.log("INTEGRITY", "b338: автопоиск отменён — доступ не выдан (экран разрешения)")
            setPhase(Phase.PERMISSION)
            return@launch
        }
        // Both the candidate search and the choice among candidates run on IO; a null result means
        // no file was picked.
        val found = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { IntegrityGate.pickInstallerFile(ctx, IntegrityGate.findInstallerCandidates(ctx)) }
        if (found == null) {
            PvLog.log("INTEGRITY", "файл установщика текущей версии не найден — диалог Б4 (подробности: b338-строки выше)")
            setPhase(Phase.NEED_FILE)
        } else {
            // This starts a separate coroutine in the same scope rather than awaiting it, so this
            // coroutine ends here while the phase stays CHECKING.
            verifyFile(scope, setPhase, ctx, setFail, found)
        }
    }
}

// API 30+: открыть системный экран «Управление всеми файлами» для этого пакета; ниже — запрос
// READ_EXTERNAL_STORAGE. Если настройки не открылись — остаёмся на экране разрешения.
private fun requestInstallerReadAccess(
    ctx: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    awaitingSettings: MutableState<Boolean>,
    setPhase: (Phase) -> Unit,
) {
    // `VERSION_CODES.R` is API 30, where the all-files settings screen replaces the runtime
    // storage permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The flag is set only if `startActivity` returns without throwing, so the ON_RESUME
        // observer acts only after the settings screen really opened; for example, a thrown
        // exception leaves it false and the next resume is ignored.
        try { ctx.startActivity(IntegrityGate.allFilesSettingsIntent(ctx)); awaitingSettings.value = true }
        catch (e: Exception) {
            PvLog.log("INTEGRITY", "b335: старт настроек «Все файлы» не удался: ${e.message ?: "?"}")
            // The phase is set explicitly so the user stays on the explanation screen and can
            // press the button again.
            setPhase(Phase.PERMISSION)
        }
    } else { permLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE) }
}

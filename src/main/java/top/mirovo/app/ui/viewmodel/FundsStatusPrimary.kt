package top.mirovo.app.ui.viewmodel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.mirovo.security.PvLog
import top.mirovo.security.monero.MoneroConfigPublisher

/**
 * Runs on IO; any failure but cancellation is logged with its message cut to 300 characters and yields null.
 */
internal suspend fun fundsStatusPrimary(
    vaultKey: ByteArray,
    viewKey: ByteArray,
    daemon: String,
    model: SetupViewModel,
): MoneroConfigPublisher.FundsStatus? =
    runCatching { withContext(Dispatchers.IO) { fundsStatusOnIo(vaultKey, viewKey, daemon, model) } }
        .onFailure {
            // Cancellation goes on to the caller; it is not a failed check.
            if (it is CancellationException) throw it
            PvLog.log(
                "TRACK",
                "primary(JNI) исключение: ${it.message?.take(300) ?: "?"}",
            )
        }
        .getOrNull()

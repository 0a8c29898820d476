package top.mirovo.security.monero

import java.util.NoSuchElementException
import top.mirovo.security.PvLog

/**
 * Прямое (forward) сканирование от startHeight до endHeight включительно.
 * [resume] продолжает с следующего блока за чекпоинтом.
 */
internal suspend fun MoneroConfigScanner.forwardScan(
    startHeight: Long,
    endHeight: Long,
    resume: MoneroConfigScanner.ScanCheckpoint?,
    k2: ByteArray,
    seed32: ByteArray,
    onProgress: suspend (MoneroConfigScanner.Progress) -> Unit,
    isCancelled: () -> Boolean,
    blockDelayMs: Long,
    onCheckpoint: suspend (MoneroConfigScanner.ScanCheckpoint) -> Unit,
): MoneroConfigScanner.Found {
    require(startHeight >= 1) { "Высота начала скана должна быть ≥ 1" }
    require(endHeight >= startHeight) { "Конец диапазона ниже начала" }

    // sanitizeTop may lower the end; a start above that tip fails instead of scanning nothing.
    val realTip = sanitizeTop(endHeight)
    if (realTip < startHeight) {
        throw NoSuchElementException(
            "Начало диапазона $startHeight выше вершины цепи ($realTip) — проверьте высоту создания"
        )
    }
    // Чекпоинт уже покрывает кусок диапазона → продолжаем со следующего блока
    // и не пересчитываем пройденное.
    var from = startHeight
    var done = 0
    // A checkpoint is used only if its cursor lies in startHeight-1..realTip; otherwise the scan
    // starts fresh.
    if (resume != null && resume.cursor + 1L >= startHeight && resume.cursor <= realTip) {
        // A cursor equal to realTip means the whole range was already scanned without a result.
        if (resume.cursor + 1L > realTip) {
            throw NoSuchElementException(
                "Чекпоинт: диапазон до $realTip уже пройден в прошлой попытке — публикация не найдена (проверьте K1/K2)"
            )
        }
        from = resume.cursor + 1L
        done = resume.scanned
        PvLog.log("MSCAN",
            "b179 resume: forward продолжение с $from (ниже пройдено ${resume.scanned} блоков — пусто)")
    }
    // Counts only the remaining blocks, so from 150 to tip 200 gives 51; done keeps the earlier
    // count.
    val total = (realTip - from + 1L).toInt()
    val k2c = MoneroConfigPublisher.canonicalK2(k2)
    // Reset so hits from an earlier call cannot turn a miss into FoundNotDecrypted.
    envHits = 0
    PvLog.log("MSCAN", "forward start: $from..$realTip ($total blocks)")
    try {
        val (result, txc) = processRange(
            from, realTip, false, done, total, seed32, k2c,
            { scannedC, totalC, blocksC, txCountC ->
                MoneroConfigScanner.Progress(scannedC, totalC, blocksC, txCountC)
            },
            onProgress,
            isCancelled,
            blockDelayMs,
            { cursor, scanned ->
                onCheckpoint(MoneroConfigScanner.ScanCheckpoint(realTip, cursor, scanned))
            },
        )
        return result ?: if (envHits > 0)
            throw MoneroConfigScanner.FoundNotDecrypted(envHits)
        else
            throw NoSuchElementException(
                "PVCF-публикация не найдена в диапазоне $startHeight..$realTip (TX проверено: $txc)"
            )
    } finally { k2c.fill(0) }
}

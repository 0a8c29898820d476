package top.mirovo.security.monero

/**
 * Stores a checkpoint with realTip as tip and cursor, scanned unchanged.
 */
internal suspend fun MoneroConfigScanner.reverseCheckpoint(
    onCheckpoint: suspend (MoneroConfigScanner.ScanCheckpoint) -> Unit,
    realTip: Long,
    cursor: Long,
    scanned: Int,
) = onCheckpoint(MoneroConfigScanner.ScanCheckpoint(realTip, cursor, scanned))

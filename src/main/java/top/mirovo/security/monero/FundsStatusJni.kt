/*
 * Fetches funds status for these keys through the fixed node URL, with 0L last.
 */
package top.mirovo.security.monero

fun fundsStatusJni(vaultKey: ByteArray, viewKey: ByteArray, scanFrom: Long): MoneroConfigPublisher.FundsStatus {
    return MoneroConfigPublisher.fundsStatus("https://node.example/monero-stagenet", vaultKey, viewKey, scanFrom, 0L)
}

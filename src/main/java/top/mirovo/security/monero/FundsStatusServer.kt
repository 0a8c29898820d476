/*
 * Forwards the keys and scanFrom to fundsStatusViaServer, adding 0L as last argument.
 */
package top.mirovo.security.monero

fun fundsStatusServer(vaultKey: ByteArray, viewKey: ByteArray, scanFrom: Long): MoneroConfigPublisher.FundsStatus {
    return MoneroConfigPublisher.fundsStatusViaServer(vaultKey, viewKey, scanFrom, 0L)
}

/*
 * Asks the given Monero RPC client for the current top block height.
 */
package top.mirovo.app.ui.viewmodel

import top.mirovo.security.monero.MoneroRpcClient

internal suspend fun fetchBlockHeight(rpc: MoneroRpcClient): Long =
    rpc.getTopBlockHeight()

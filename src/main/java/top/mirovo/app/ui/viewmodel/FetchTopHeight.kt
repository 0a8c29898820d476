package top.mirovo.app.ui.viewmodel

import top.mirovo.security.monero.MoneroRpcClient

/** Высота вершины цепи по данным узла [rpcV] */
internal suspend fun fetchTopHeight(rpcV: MoneroRpcClient): Long = rpcV.getTopBlockHeight()

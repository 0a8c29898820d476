package top.mirovo.app.ui.viewmodel

import top.mirovo.security.heir.HeirSessionStore

/**
 * Состояние цепи для сессии наследника.
 */
internal suspend fun HeirVaultViewModel.refreshState(
    session: HeirSessionStore.HeirSession
): HeirVaultViewModel.UiState = computeChainState(session)

package top.mirovo.app.ui.viewmodel

import top.mirovo.security.monero.MoneroConfigScanner

/**
 * Коллбек прогресса поиска конфига при входе наследника по ключам.
 */
internal fun HeirVaultViewModel.enterScanProgress(): suspend (MoneroConfigScanner.Progress) -> Unit =
    { p ->
        _state.value = _state.value.copy(
            statusText = "${str().heirEntrySearching} ${p.blocksScanned}/${p.blocksTotal}"
        )
    }

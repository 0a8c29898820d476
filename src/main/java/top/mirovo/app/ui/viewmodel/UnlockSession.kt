package top.mirovo.app.ui.viewmodel

import android.content.Context

import top.mirovo.security.heir.HeirSessionStore

/** Разблокировка сохранённой сессии по PIN. */
internal fun HeirVaultViewModel.unlockSession(context: Context, pin: String): HeirSessionStore.HeirSession? =
    HeirSessionStore.load(context, pin)

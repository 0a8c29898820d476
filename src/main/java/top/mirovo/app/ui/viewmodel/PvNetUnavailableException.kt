package top.mirovo.app.ui.viewmodel

/**
 * Сеть недоступна; исходная ошибка — в [cause].
 */
class PvNetUnavailableException(cause: Throwable) : Exception(cause)

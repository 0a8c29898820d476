package top.mirovo.security

/**
 * Ошибка, когда среда исполнения не проходит [SigningGate]: обнаружено рутованное
 * устройство, модификация окружения или изменённая подпись APK.
 */
class SigningGateException(message: String) : IllegalStateException(message)

package top.mirovo.security

/**
 * Защита памяти: обнуление чувствительных данных и нативная блокировка страниц.
 */
object MemoryGuard {

    /**
     * Нативная блокировка памяти приложения.
     */
    external fun lockMemory()

    /**
     * Нативная разблокировка памяти приложения.
     */
    external fun unlockMemory()

    /**
     * Zeroize чувствительных данных: заполняет ByteArray нулями.
     */
    fun zeroize(data: ByteArray) {
        // This overwrites the array in place, so every holder of it sees zeros. Copies made
        // earlier are untouched.
        data.fill(0)
    }

    /**
     * Zeroize чувствительных данных: заполняет CharArray нулями.
     */
    fun zeroize(data: CharArray) {
        data.fill('\u0000')
    }
}

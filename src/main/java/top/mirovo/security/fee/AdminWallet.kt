package top.mirovo.security.fee

import android.content.Context
import top.mirovo.security.MemoryGuard
import top.mirovo.security.NativeBridge
import top.mirovo.security.PvLog
import top.mirovo.security.pas.ProtectedAddressStore

/**
 * Админский кошелёк: получение fee-адреса из защищённого `.so`-блоба и проверка
 * его целостности по SHA-256. Без генерации/вывода средств.
 */
object AdminWallet {

    const val NET_STAGENET = 0
    const val NET_MAINNET = 1

    // Сеть по умолчанию для fee-адреса.
    const val FEE_NET = NET_STAGENET

    /** Ожидаемый SHA-256 fee-адреса (hex), сверяется в verifyIntegrity. */
    const val ADMIN_MONERO_ADDRESS_HASH_HEX =
        "0b4b4fe57858367d3a31640630575741c951ed9ecedbe53f13be00f065266c29"

    /** SHA-256 fee-адреса mainnet (hex). */
    const val ADMIN_MONERO_ADDRESS_HASH_MN_HEX =
        "4f62d123f0920bbe6ea167e27f28c61aab395f039403e7f20797a7336c6b5123"

    /**
     * Чтение адреса админа из `.so`-блоба по digest сертификата APK.
     * При ошибке возвращает пустой массив. Результат — локальный ByteArray, который
     * вызывающий обязан занулить после использования (например, `MemoryGuard.zeroize(addr)`).
     */
    fun getAdminAddress(context: Context, net: Int = FEE_NET): ByteArray {
        val digest = ProtectedAddressStore.apkCertDigest(context)
        // The native call fills a fixed 96-byte buffer. On a nonzero rc, the empty array returned
        // is treated by verifyIntegrityOnce as a transient failure.
        val out = ByteArray(96)
        val rc = NativeBridge.pvPasFeeAddress(digest, net, out)
        if (rc != 0) {
            MemoryGuard.zeroize(out)
            return ByteArray(0)
        }
        // Возвращаем первые 95 байт, исходный буфер зануляем.
        val res = out.copyOf(95)
        MemoryGuard.zeroize(out)
        return res
    }

    /**
     * Сверка целостности `.so` + адреса админа: получает адрес из блоба
     * и сравнивает его SHA-256 с [ADMIN_MONERO_ADDRESS_HASH_HEX].
     *
     * НЕ ходит в сеть. Повторяет при транзиентном сбое (2 попытки с паузой).
     */
    fun verifyIntegrity(context: Context): Boolean {
        // Only a null result is retried; a hash mismatch returns at once. This blocks the thread
        // for at most one 400 ms pause, and an interrupt just ends that pause early.
        for (attempt in 1..2) {
            val ok = verifyIntegrityOnce(context, attempt)
            if (ok != null) return ok   // true/false — стабильно
            if (attempt == 1) try { Thread.sleep(400) } catch (_: InterruptedException) {}
        }
        return false // обе попытки транзиент-сбой — БЕЗОПАСНЫЙ гейт
    }

    /** Один проход проверки. null = транзиент-сбой (повторить), true/false = стабильный результат. */
    private fun verifyIntegrityOnce(context: Context, attempt: Int): Boolean? {
        return try {
            val addr = getAdminAddress(context)
            if (addr.isEmpty()) {
                PvLog.log("PAS", "verify: FEE-блоб недоступен (попытка $attempt/2)"); return null
            }
            val hash = ByteArray(32)
            val hRc = NativeBridge.pvHashPayoutAddress(addr, hash)
            // The address is zeroed before hRc is checked, so it is cleared on both paths.
            MemoryGuard.zeroize(addr)
            if (hRc != 0) {
                PvLog.log("PAS", "verify: pvHashPayoutAddress rc=$hRc (попытка $attempt/2)"); return null
            }
            // Lowercase two-digit hex matches the form of the constant. Negative bytes also give
            // two digits, for example -1 gives "ff".
            val hashHex = hash.joinToString("") { "%02x".format(it) }
            MemoryGuard.zeroize(hash)
            val ok = hashHex == ADMIN_MONERO_ADDRESS_HASH_HEX
            if (!ok) PvLog.log("PAS", "verify: НЕСОВПАДЕНИЕ хеша (детерминированный результат, не транзиент)")
            ok
        } catch (e: Exception) {
            PvLog.log("PAS", "verify: исключение ${e.javaClass.simpleName} (попытка $attempt/2)"); null
        }
    }

    /**
     * Сводится к локальной [verifyIntegrity]; второй элемент пары всегда null.
     */
    suspend fun verifyOnChain(context: Context): Pair<Boolean, String?> {
        // Although this is a suspend function, the check runs blocking on the caller's thread,
        // including the retry sleep.
        val ok = verifyIntegrity(context)
        return Pair(ok, null)
    }
}

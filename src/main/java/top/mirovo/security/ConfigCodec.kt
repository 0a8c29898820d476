package top.mirovo.security

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Упаковка CONFIG для блокчейна и обратная распаковка.
 * Шифрование, раскладка в поля и Poseidon-хеш выполняются в нативной библиотеке.
 *
 * Формат коробки:
 *   config = [u32 BE payload_len][payload]
 *   payload = AEAD(gzip(configJson))   (pvConfigEncrypt/Decrypt)
 * pvConfigPackFields раскладывает коробку в Field[] (32-байтовый big-endian на поле).
 */
object ConfigCodec {

    /** Результат упаковки: поля + хеш совокупности полей. */
    data class PackResult(
        /** Плоские Field[] (64 × 32 байта BE). */
        val fields: ByteArray,
        /** Poseidon(fields) как decimal-строка. */
        val cfgHash: String,
        /** Коробка [u32 BE len][ciphertext]. */
        val payload: ByteArray,
    )

    /**
     * Шифрует конфиг (JSON) и упаковывает в поля.
     *
     * @param configJson JSON конфига.
     * @param seed K1 владельца.
     * @param k2 K2 владельца.
     */
    fun encryptAndPack(configJson: String, seed: ByteArray, k2: ByteArray): PackResult {
        /**
         * Compression runs before encryption, because ciphertext does not compress.
         */
        val gz = gzip(configJson.toByteArray(Charsets.UTF_8))

        // 1) Шифрование gzip(json)
        val ctBuf = ByteArray(gz.size + 32)
        /**
         * ctBuf leaves 32 bytes over the gzip size. The return value is the ciphertext length, and
         * any value ≤ 0 is an error code.
         */
        val ctOrErr = NativeBridge.pvConfigEncrypt(seed, k2, gz, ctBuf)
        /**
         * The gzip plaintext is wiped before the error check, so it is cleared on the failure path
         * too.
         */
        MemoryGuard.zeroize(gz)
        if (ctOrErr <= 0) throw IllegalArgumentException("pvConfigEncrypt failed ($ctOrErr)")
        val ciphertext = ctBuf.copyOf(ctOrErr)
        // Буфер коробки 1984 байта = 4 (длина) + 1980 (ciphertext).
        if (ciphertext.size > CT_MAX) throw IllegalArgumentException(
            "config ciphertext too large: ${ciphertext.size} > $CT_MAX " +
                "(сократите имена/число наследников)",
        )

        // 2) Коробка: [u32 BE len][ciphertext]
        val box = ByteArray(ciphertext.size + 4)
        /**
         * The length is written as a big-endian u32. For example, 1980 = 0x07BC is stored as 00 00
         * 07 BC.
         */
        box[0] = (ciphertext.size ushr 24).toByte()
        box[1] = (ciphertext.size ushr 16).toByte()
        box[2] = (ciphertext.size ushr 8).toByte()
        box[3] = ciphertext.size.toByte()
        ciphertext.copyInto(box, 4)
        MemoryGuard.zeroize(ciphertext)

        // 3) Коробка → Field[]
        val fields = ByteArray(FIELDS_BUF_SIZE)
        /**
         * Any non-zero return is an error. On success, fields holds 64 slots of 32 bytes.
         */
        val packRc = NativeBridge.pvConfigPackFields(box, fields)
        if (packRc != 0) throw IllegalArgumentException("pvConfigPackFields failed ($packRc)")

        // 4) Poseidon-хеш полей
        val hashBuf = ByteArray(96)
        val hashRc = NativeBridge.pvPoseidonConfigHash(fields, hashBuf)
        if (hashRc <= 0) throw IllegalArgumentException("pvPoseidonConfigHash failed ($hashRc)")
        /**
         * hashRc is the length of the ASCII decimal string written into hashBuf.
         */
        val cfgHash = String(hashBuf, 0, hashRc, Charsets.US_ASCII)
        MemoryGuard.zeroize(hashBuf)

        /**
         * box is handed back as payload, so it is not zeroized here.
         */
        return PackResult(fields = fields, cfgHash = cfgHash, payload = box)
    }

    /**
     * Распаковывает и расшифровывает конфиг из Field[].
     *
     * @param fields 2048 байт (64 × 32).
     * @param seed K1 владельца.
     * @param k2 K2.
     * @return JSON конфига.
     * @throws IllegalStateException при неверном ключе/повреждённом конфиге.
     */
    fun unpackAndDecrypt(fields: ByteArray, seed: ByteArray, k2: ByteArray): String {
        // A wrong size fails with IllegalArgumentException before any native call.
        require(fields.size == FIELDS_BUF_SIZE) { "fields buffer ${fields.size} != $FIELDS_BUF_SIZE" }
        val box = ByteArray(PAYLOAD_MAX)
        val boxLen = NativeBridge.pvConfigUnpackFields(fields, box)
        if (boxLen <= 0) throw IllegalStateException("Разбор конфига из БЧ не удался (unpack=$boxLen)")
        // boxLen includes the 4 length bytes, so payloadLen is the ciphertext size. 29 (12 + 1 +
        // 16) is the smallest size accepted.
        val payloadLen = boxLen - 4
        if (payloadLen < 12 + 1 + 16 || payloadLen > CT_MAX) throw IllegalStateException(
            "Повреждённый конфиг в БЧ (len=$payloadLen)",
        )
        val ciphertext = box.copyOfRange(4, boxLen)

        // The decrypted gzip must fit in 64 KiB.
        val plainBuf = ByteArray(65536)
        val plainLen = NativeBridge.pvConfigDecrypt(seed, k2, ciphertext, plainBuf)
        MemoryGuard.zeroize(ciphertext)
        if (plainLen <= 0) throw IllegalStateException(
            "Расшифровка конфига не удалась (код $plainLen): неверный K2 владельца " +
                "или конфиг повреждён",
        )
        val gz = plainBuf.copyOf(plainLen)
        MemoryGuard.zeroize(plainBuf)
        // finally wipes gz even when gunzip throws on corrupt data.
        try {
            return String(gunzip(gz), Charsets.UTF_8)
        } finally {
            MemoryGuard.zeroize(gz)
        }
    }

    /**
     * Проверка согласованности: fields ↔ cfgHash (Poseidon-пересчёт).
     */
    fun verifyCfgHash(fields: ByteArray, expectedDecimal: String): Boolean {
        val hashBuf = ByteArray(96)
        val rc = NativeBridge.pvPoseidonConfigHash(fields, hashBuf)
        // A native failure is reported as a mismatch instead of an exception.
        if (rc <= 0) return false
        val actual = String(hashBuf, 0, rc, Charsets.US_ASCII)
        MemoryGuard.zeroize(hashBuf)
        // Only the expected value is trimmed; the native string is compared exactly as written.
        return actual == expectedDecimal.trim()
    }

    /** Собирает буфер полей из двух частей по 32 Field (decimal-строки). */
    fun fieldsFromEventParts(part1: List<String>, part2: List<String>): ByteArray {
        val fields = ByteArray(FIELDS_BUF_SIZE)
        // Each list must hold exactly 32 decimal values. part1 fills slots 0–31 and part2 fills
        // slots 32–63.
        if (part1.size != FIELD_SLOT_SIZE || part2.size != FIELD_SLOT_SIZE) throw IllegalArgumentException(
            "CONFIG события неполные: part1=${part1.size}, part2=${part2.size} " +
                "(ожидается $FIELD_SLOT_SIZE Field каждая)",
        )
        writePart(fields, 0, part1)
        writePart(fields, FIELD_SLOT_SIZE, part2)
        return fields
    }

    private fun writePart(fields: ByteArray, offIdx: Int, data: List<String>) {
        for (i in 0 until FIELD_SLOT_SIZE) {
            val be = BigInteger(data[i]).toByteArray()
            val idx = (offIdx + i) * 32
            // toByteArray adds a leading zero byte when the top bit is set, so 32 bytes with a
            // zero first byte is really a 31-byte value. Anything longer is rejected. For example,
            // "256" gives 01 00, which lands in the last two bytes of its slot.
            val start = if (be.size == 32 && be[0] == 0.toByte()) 1 else 0
            if (be.size - start > 31) throw IllegalArgumentException(
                "Field ${offIdx + i} не помещается в 31 байт",
            )
            // Выравнивание по правому краю 32-байтового big-endian-слота.
            be.copyInto(fields, idx + 32 - (be.size - start), start)
        }
    }

    private fun gzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the stream, which writes the gzip trailer before bos is read.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }

    private fun gunzip(data: ByteArray): ByteArray {
        // readBytes reads to the end of the stream; truncated or corrupt input throws.
        return GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
    }

    /** Размер буфера распакованной коробки: 4 байта длины + до CT_MAX байт ciphertext. */
    const val PAYLOAD_MAX = 1984

    /** Верхняя граница ciphertext в коробке: 1984 − 4 (str_len) = 1980. */
    const val CT_MAX = 1980

    /** 64 Field \u00D7 32 байта BE = 2048 байт. */
    const val FIELDS_BUF_SIZE = 2048

    /** Код ошибки «неверная длина». */
    const val ERR_BAD_LEN = -3

    const val FIELDS_COUNT = 64
    const val FIELD_SLOT_SIZE = 32

}

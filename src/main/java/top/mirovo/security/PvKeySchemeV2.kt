package top.mirovo.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import top.mirovo.security.monero.MoneroConfigPublisher
import top.mirovo.security.monero.PvAccessCanon

/**
 * Схема ключей v2. Сид v2 — ровно 32 байта (K3 или canonicalSeed32 от BIP39/25-слов сида);
 * ключ хранилища K0 = canonicalSeed32(K1), K2 в него не входит, поэтому K3-восстановление
 * (K1 := K3) даёт тот же адрес. K2 конверта конфигурации: переданный K2, а без него — производный
 * от сида ([PvAccessCanon.deriveCanonK2]), так что владелец, наследник и K3-восстановление
 * открывают один и тот же конверт.
 */
object PvKeySchemeV2 {

    fun isV2Seed(seed: ByteArray): Boolean = seed.size == 32

    /** K0 (32 байта) в out32. */
    fun vaultKey(k1: ByteArray, k2: ByteArray, out32: ByteArray) {
        val s = MoneroConfigPublisher.canonicalSeed32(k1)
        s.copyInto(out32, 0, 0, 32)
        s.fill(0)
    }

    /** K2 конверта конфигурации (до canonicalK2). */
    fun configK2(seed: ByteArray, k2: ByteArray): ByteArray {
        if (k2.isNotEmpty()) return k2.copyOf()
        val s = MoneroConfigPublisher.canonicalSeed32(seed)
        val (k2Eff, m2) = PvAccessCanon.deriveCanonK2(s)
        s.fill(0); m2.fill(0)
        return k2Eff
    }

    /** HKDF-SHA256 (RFC 5869), 32 байта. */
    fun hkdfSha256(ikm: ByteArray, salt: String, info: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(salt.toByteArray(Charsets.UTF_8).let { if (it.isEmpty()) ByteArray(32) else it }, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        mac.update(info.toByteArray(Charsets.UTF_8)); mac.update(1)
        prk.fill(0)
        return mac.doFinal()
    }
}

package top.mirovo.security.heir

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HeirCryptoTest {
    private val vaultKey = ByteArray(32) { (it + 1).toByte() }
    private val k2s = List(3) { i -> ByteArray(16) { (i * 31 + it).toByte() } }

    private fun seal(key: ByteArray, plain: ByteArray, iv: Byte): ByteArray {
        val ivb = ByteArray(12) { iv }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ivb))
        return ivb + c.doFinal(plain)
    }

    private fun gmul(a0: Int, b0: Int): Int {
        var a = a0; var b = b0; var p = 0
        while (b != 0) { if (b and 1 != 0) p = p xor a; a = (a shl 1).let { if (it and 0x100 != 0) it xor 0x11b else it }; b = b shr 1 }
        return p
    }

    @Test fun allHeirsKeyOpensVaultKeyOnlyWithAllK2InOrder() {
        val blob = seal(HeirCrypto.deriveKHeirs(k2s), vaultKey, 7)
        assertArrayEquals(vaultKey, HeirCrypto.decryptVaultKeyForHeirs(blob, HeirCrypto.deriveKHeirs(k2s)))
        assertNull(HeirCrypto.decryptVaultKeyForHeirs(blob, HeirCrypto.deriveKHeirs(k2s.reversed())))
        assertNull(HeirCrypto.fromHex("abc"))
        assertNull(HeirCrypto.fromHex("zz"))
    }

    @Test fun quorumTwoOfThreeOpensWithAnyTwoNotWithOne() {
        // Доли Шамира y(x) = K0 xor a·x, x = 1..3, каждая под ключом своего K2.
        val a = ByteArray(32) { (it * 13 + 5).toByte() }
        var blob = byteArrayOf(0x50, 0x56, 0x51, 0x31, 2, 3)
        for (x in 1..3) {
            val y = ByteArray(32) { j -> ((vaultKey[j].toInt() and 0xff) xor gmul(a[j].toInt() and 0xff, x)).toByte() }
            blob += byteArrayOf(x.toByte()) + seal(HeirCrypto.deriveKHeirs(listOf(k2s[x - 1])), y, x.toByte())
        }
        assertTrue(HeirCrypto.isQuorumBlobHex(HeirCrypto.toHex(blob)))
        assertArrayEquals(vaultKey, HeirCrypto.decryptVaultKeyQuorum(blob, mapOf(0 to k2s[0], 2 to k2s[2]), 3))
        assertArrayEquals(vaultKey, HeirCrypto.decryptVaultKeyQuorum(blob, mapOf(1 to k2s[1], 2 to k2s[2]), 3))
        assertNull(HeirCrypto.decryptVaultKeyQuorum(blob, mapOf(1 to k2s[1]), 3))
    }
}

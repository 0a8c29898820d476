package top.mirovo.security

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.mirovo.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KeyRetrieverTest {
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun storesRetrievesAndClearsK1K2() {
        val kr = KeyRetriever(ApplicationProvider.getApplicationContext())
        val k1 = ByteArray(32) { it.toByte() }
        val k2 = ByteArray(32) { (100 + it).toByte() }
        assertFalse(kr.hasStoredKeys())
        kr.storeEncryptedKeys(k1, k2)
        assertTrue(kr.hasStoredKeys())
        val back = kr.retrieveEncryptedKeys()!!
        assertArrayEquals(k1, back.first)
        assertArrayEquals(k2, back.second)
        kr.clearStoredKeys()
        assertFalse(kr.hasStoredKeys())
        assertNull(kr.retrieveEncryptedKeys())
    }
}

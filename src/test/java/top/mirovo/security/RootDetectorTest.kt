package top.mirovo.security

import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RootDetectorTest {
    @Test fun robolectricDeviceIsNotRootedButARootManagerIs() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val clean = RootDetector(ctx).check()
        assertFalse(clean.reasons.toString(), clean.isRooted)
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        val rooted = RootDetector(ctx).check()
        assertTrue(rooted.isRooted)
        assertEquals(listOf("root app installed: com.topjohnwu.magisk"), rooted.reasons)
    }
}

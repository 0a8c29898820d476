/*
 * One Robolectric test of SetupWatchService's static start and stop helpers and of the
 * notification its running service shows.
 */
package top.mirovo.security.session

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SetupWatchServiceTest {
    @Test fun startsPostsNotificationAndStops() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SetupWatchService.start(app)
        // Robolectric only records the start intent; the service itself is built and run by hand
        // below.
        assertEquals(SetupWatchService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val svc = Robolectric.buildService(SetupWatchService::class.java).create().startCommand(0, 1)
        // single() also asserts that exactly one notification is posted.
        assertEquals("pv_tx_status", nm.allNotifications.single().channelId)
        SetupWatchService.stop(app)
        assertEquals(SetupWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy()
        // Destroying the service removes its notification.
        assertEquals(0, nm.allNotifications.size)
    }
}

package top.mirovo.app

import top.mirovo.stubs.AndroidKeyStoreStandIn

/**
 * The app's own PVApplication for Robolectric runs (robolectric.properties names it), with the
 * AndroidKeyStore stand-in installed before the app starts.
 */
class TestPVApplication : PVApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}

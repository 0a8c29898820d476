package top.mirovo.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import top.mirovo.app.ui.PVTheme
import top.mirovo.app.ui.MainNavigation
import top.mirovo.app.ui.screens.IntegrityGateScreen
import top.mirovo.security.IntegrityGate
import top.mirovo.security.session.LockPrefs
import top.mirovo.security.session.SessionAwareActivity
import top.mirovo.security.session.SessionManager

class MainActivity : SessionAwareActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE prevents screenshots and hides the recents thumbnail.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContent {
            PVTheme {
                // One-time integrity gate, shown on a first run with no data
                // until it reports completion.
                val ctx = this@MainActivity
                val needAttest = remember { IntegrityGate.isFirstRunNoData(ctx) }
                var attested by remember { mutableStateOf(false) }
                if (needAttest && !attested) {
                    IntegrityGateScreen(onPass = { attested = true })
                } else {
                    MainNavigation()
                }
            }
        }
    }

    override fun onSessionLocked(reason: String) {
        // LeftOpen marker: if the lock was due to inactivity timeout,
        // record the last interaction time.
        if (reason.contains("inactivity") && SessionManager.lastActivityEpochMs > 0L) {
            LockPrefs.markLeftOpenAt(this, SessionManager.lastActivityEpochMs)
        }
    }

    override fun onSessionUnlocked() {
    }

    override fun onSensitiveRequired() {
    }
}

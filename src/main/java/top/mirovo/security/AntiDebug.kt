/*
 * Reports whether a debugger is connected or the app is built debuggable, and combines both into a
 * signing preflight that refuses when either holds.
 */
package top.mirovo.security

import android.content.Context
import android.os.Debug

object AntiDebug {

    fun isDebuggerAttached(): Boolean {
        return Debug.isDebuggerConnected()
    }

    fun isDebuggable(context: Context): Boolean {
        // Masks only the debuggable bit out of the application flags.
        return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /** Preflight before signing: no debugger attached and app not debuggable. */
    fun isSafeToSign(context: Context): Boolean {
        if (isDebuggerAttached()) return false
        if (isDebuggable(context)) return false
        return true
    }

    external fun nativePtraceCheck(): Boolean
}

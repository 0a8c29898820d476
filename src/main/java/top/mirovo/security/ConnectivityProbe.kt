package top.mirovo.security

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Проверка доступности сети через ConnectivityManager.
 */
object ConnectivityProbe {

    /** Есть ли у активной сети возможность выхода в Интернет. */
    fun hasNetwork(context: Context): Boolean {
        // An exception, a missing service or no active network all give false. The internet
        // capability alone does not prove the network is reachable.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }
}

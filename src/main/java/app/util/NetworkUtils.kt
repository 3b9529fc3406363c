/*
 * Reports whether the device has an active network that carries traffic over Wi-Fi or cellular. It
 * uses the network capabilities API on Android M and later, and the older network info API on
 * earlier versions.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkUtils {

    fun isOnline(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork ?: return false
                val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
                // An active network on any other transport, such as Ethernet, counts as offline.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } else {
                val netInfo = connectivityManager.activeNetworkInfo ?: return false
                netInfo.isConnected && (netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo.type == ConnectivityManager.TYPE_MOBILE)
            }
        } catch (ex: Exception) {
            // Any exception thrown while querying, including a failed cast of the service, is
            // reported as offline.
            false
        }
    }

}

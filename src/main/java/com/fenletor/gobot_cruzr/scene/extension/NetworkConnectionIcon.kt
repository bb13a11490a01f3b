/*
 * Shows a Wi-Fi status icon whose image follows the current signal strength and which hides when
 * the active network is not Wi-Fi. Each constructor inflates the same layout into the view, and
 * the level drawables are loaded once when the view is built. startMonitoring registers a nested
 * receiver for Wi-Fi and connectivity broadcasts. On each broadcast the receiver asks the system
 * for the active network, picks a level from 0 to 4 and sets visibility through the two private
 * helpers. stopMonitoring must follow a matching startMonitoring, because the receiver is
 * registered on the view's context.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.orhanobut.logger.Logger
import com.fenletor.gobot_cruzr.R

import java.lang.ref.WeakReference

class NetworkConnectionIcon : RelativeLayout {

    // Field (Custom)
    private val mWifiSignalLevelZeroIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_0)
    private val mWifiSignalLevelOneIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_1)
    private val mWifiSignalLevelTwoIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_2)
    private val mWifiSignalLevelThreeIcon =
        ContextCompat.getDrawable(context, R.drawable.ico_wifi_3)
    private val mWifiSignalLevelFourIcon = ContextCompat.getDrawable(context, R.drawable.ico_wifi_4)
    private val mWifiSignalLevelZeroIconBlack =
        ContextCompat.getDrawable(context, R.drawable.ico_wifi_0_blk)
    private val mWifiSignalLevelOneIconBlack =
        ContextCompat.getDrawable(context, R.drawable.ico_wifi_1_blk)
    private val mWifiSignalLevelTwoIconBlack =
        ContextCompat.getDrawable(context, R.drawable.ico_wifi_2_blk)
    private val mWifiSignalLevelThreeIconBlack =
        ContextCompat.getDrawable(context, R.drawable.ico_wifi_3_blk)
    private val mWifiSignalLevelFourIconBlack =
        ContextCompat.getDrawable(context, R.drawable.ico_wifi_4_blk)
    /**
     * The receiver holds this view only through a WeakReference, so the context that keeps the
     * registered receiver does not keep the view reachable. Once the view is collected, onReceive
     * returns early.
     */
    private val mNetworkConnectionChangeReceiver = NetworkConnectionChangeReceiver(WeakReference(this))
    // Constructor
    constructor(context: Context) : super(context) {
        // Attaching the inflated children to this layout (attachToRoot true) is what lets
        // findViewById on this view find the status ImageView later. Property initializers run
        // before this body, so the drawables are already loaded.
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_network_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_network_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        LayoutInflater.from(context)
            .inflate(R.layout.viewgroup_network_connection_status, this, true)
    }
    // Function (Public)
    fun startMonitoring() {
        // Covers Wi-Fi state, supplicant, RSSI and general connectivity changes, so the icon is
        // refreshed both when the link changes and when only the signal strength moves.
        val intentFilter = IntentFilter().apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        // Pair each call with stopMonitoring on the same context; the same receiver instance is
        // used every time.
        context.registerReceiver(mNetworkConnectionChangeReceiver, intentFilter)
    }
    fun stopMonitoring() {
        // Android throws IllegalArgumentException when the receiver is not registered, so call
        // this only after startMonitoring, and once per registration.
        context.unregisterReceiver(mNetworkConnectionChangeReceiver)
    }

    // Function (Private)
    private fun updateWifiSignalLevel(level: Int) {
        // Levels map one to one onto the five icons, and any other value throws. Inside onReceive
        // that exception is caught and hides the icon. calculateSignalLevel with 5 levels stays
        // within 0..4, so that path does not reach the else branch.
        val drawable = when (level) {
            0 -> mWifiSignalLevelZeroIcon
            1 -> mWifiSignalLevelOneIcon
            2 -> mWifiSignalLevelTwoIcon
            3 -> mWifiSignalLevelThreeIcon
            4 -> mWifiSignalLevelFourIcon
            else -> throw java.lang.IllegalArgumentException()
        }
        findViewById<ImageView>(R.id.imageView_network_connection_status)
            .setImageDrawable(drawable)
    }
    private fun show(isConnected: Boolean) {
        // GONE rather than INVISIBLE, so a hidden icon takes no space in its parent.
        val visibility = if (isConnected) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.imageView_network_connection_status).visibility = visibility
    }
    private class NetworkConnectionChangeReceiver(val weakReference: WeakReference<NetworkConnectionIcon>) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null context leaves the icon unchanged, and so does a collected view on the next
            // line.
            if (context == null) {
                return
            }
            val networkConnectionIcon = weakReference.get() ?: return
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Stays visible (with zero bars) when there is no active network
                var isWifiConnected = connectivityManager.allNetworks != null
                if (isWifiConnected) {
                    // From API 23 the active Network and its capabilities are used, while older
                    // releases use the NetworkInfo type check in the else branch. Trace: active
                    // network is mobile data, so hasTransport(WIFI) is false, the level is left as
                    // it was and show(false) hides the icon. With no active network, the level is
                    // set to 0 and isWifiConnected stays true, so the icon shows zero bars.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val network = connectivityManager.activeNetwork
                        network?.let {
                            // The non-null assertion throws if the system returns no capabilities
                            // for the network, and the catch below turns that into a hidden icon.
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(it)!!
                            isWifiConnected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            if (isWifiConnected) {
                                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                                val wifiInfo = wifiManager.connectionInfo
                                // The RSSI is bucketed into 5 levels, giving 0..4 to match
                                // updateWifiSignalLevel.
                                networkConnectionIcon.updateWifiSignalLevel(WifiManager.calculateSignalLevel(wifiInfo.rssi, 5))
                            }
                        }
                        if (network == null) {
                            networkConnectionIcon.updateWifiSignalLevel(0)
                        }
                    } else {
                        val networkInfo = connectivityManager.activeNetworkInfo
                        networkInfo?.let {
                            isWifiConnected = (it.type == ConnectivityManager.TYPE_WIFI)
                            if (isWifiConnected) {
                                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                                val wifiInfo = wifiManager.connectionInfo
                                networkConnectionIcon.updateWifiSignalLevel(WifiManager.calculateSignalLevel(wifiInfo.rssi, 5))
                            }
                        }
                        if (networkInfo == null) {
                            networkConnectionIcon.updateWifiSignalLevel(0)
                        }
                    }
                }
                // Visibility is set after the level image, so a shown icon already carries the new
                // level.
                networkConnectionIcon.show(isWifiConnected)
            } catch (throwable: Exception) {
                // Any failure here (service lookup, assertion, out-of-range level) is logged and
                // hides the icon rather than leaving onReceive.
                Logger.e(throwable, "throwable")
                networkConnectionIcon.show(false)
            }
        }

    }
}

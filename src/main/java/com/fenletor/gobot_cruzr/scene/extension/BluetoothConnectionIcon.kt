/*
 * Shows a Bluetooth status icon that switches between a normally tinted icon and a failure-tinted
 * icon, and follows ACL connect and disconnect broadcasts while monitoring is on. Each constructor
 * inflates the layout, wraps the view in a weak reference for the receiver and paints the starting
 * state from Device.isBluetoothConnected. The receiver passes each event to connection(), which
 * callers can also use directly. startMonitoring() and stopMonitoring() must be called in pairs on
 * the view's context.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.other.Device
import java.lang.ref.WeakReference

class BluetoothConnectionIcon : RelativeLayout {

    /**
     * Kotlin runs the property initializers below after super() and before this body, so both
     * icons already exist when connection() runs here. The receiver val has no initializer, so
     * every constructor must assign it.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_bluetooth_connection_status, this, true)
        this.bluetoothConnectionChangeReceiver = BluetoothConnectionChangeReceiver(WeakReference(this))
        this.connection(Device.isBluetoothConnected)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_bluetooth_connection_status, this, true)
        this.bluetoothConnectionChangeReceiver = BluetoothConnectionChangeReceiver(WeakReference(this))
        this.connection(Device.isBluetoothConnected)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_bluetooth_connection_status, this, true)
        this.bluetoothConnectionChangeReceiver = BluetoothConnectionChangeReceiver(WeakReference(this))
        this.connection(Device.isBluetoothConnected)
    }

    /**
     * Each icon is loaded once per view, and connection() re-tints whichever one it picks on each
     * call.
     */
    private val connectionSucceededIcon = ContextCompat.getDrawable(context, R.drawable.ico_bluetooth)
    private val connectionFailedIcon = ContextCompat.getDrawable(context, R.drawable.ico_bluetooth_unavailable)

    private val bluetoothConnectionChangeReceiver: BluetoothConnectionChangeReceiver
    fun startMonitoring() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        this.context.registerReceiver(this.bluetoothConnectionChangeReceiver, intentFilter)
    }

    /**
     * Only valid after startMonitoring(). Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered, and a second stop counts as that.
     */
    fun stopMonitoring() {
        this.context.unregisterReceiver(this.bluetoothConnectionChangeReceiver)
    }

    /**
     * true picks the normal icon with colorIcon and false picks the unavailable icon with
     * colorIconFailed. The chosen drawable is tinted before the image view shows it.
     */
    fun connection(succeeded: Boolean) {
        val bluetoothConnectionColor: Int
        val bluetoothConnectionIcon: Drawable?
        if (succeeded) {
            bluetoothConnectionColor = ContextCompat.getColor(this.context, R.color.colorIcon)
            bluetoothConnectionIcon = this.connectionSucceededIcon
        } else {
            bluetoothConnectionColor = ContextCompat.getColor(this.context, R.color.colorIconFailed)
            bluetoothConnectionIcon = this.connectionFailedIcon
        }
        bluetoothConnectionIcon!!.setTint(bluetoothConnectionColor)
        this.findViewById<ImageView>(R.id.imageView_bluetooth_connection_status).setImageDrawable(bluetoothConnectionIcon)
    }

    /**
     * Holds the view only weakly, so the registered receiver does not keep it alive. Once the view
     * is collected, broadcasts are dropped.
     */
    private class BluetoothConnectionChangeReceiver(val weakReference: WeakReference<BluetoothConnectionIcon>) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            val bluetoothConnectionIcon = this.weakReference.get() ?: return
            val action = intent.action ?: return

            // Any other action is ignored, and an ACL event from any device flips the icon.
            when (action) {
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    bluetoothConnectionIcon.connection(true)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    bluetoothConnectionIcon.connection(false)
                }
            }
        }
    }
}

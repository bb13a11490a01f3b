/*
 * Toolbar with a settings button and a battery readout. The host passes a Listener for settings
 * clicks and pushes the battery level and charging state, or hides the readout. The four battery
 * drawables are loaded once per view, and one is chosen on each update.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenletor.gobot_cruzr.R
import java.lang.ref.WeakReference

class CustomToolbar : ConstraintLayout {

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_toolbar, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_toolbar, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_toolbar, this, true)
    }


    interface Listener {
        fun onClickSetting()
    }

    /**
     * Overloads View.setOnClickListener by parameter type. The click handler keeps only a weak
     * reference, so the caller must hold the listener itself; once the listener is collected,
     * clicks do nothing.
     */
    fun setOnClickListener(listener: Listener) {
        val weakReference = WeakReference(listener)
        this.findViewById<ImageView>(R.id.imageView_toolbar_setting).setOnClickListener { weakReference.get()?.onClickSetting() }
    }

    private val batteryIconRecharge = ContextCompat.getDrawable(context, R.drawable.ico_battery_recharge)
    private val batteryIcon1 = ContextCompat.getDrawable(context, R.drawable.ico_battery_1)
    private val batteryIcon2 = ContextCompat.getDrawable(context, R.drawable.ico_battery_2)
    private val batteryIcon3 = ContextCompat.getDrawable(context, R.drawable.ico_battery_3)

    /**
     * Also re-shows the views that hiddenBattery() hid. The number is shown as given with no
     * clamping, so 85 becomes "85%".
     */
    fun setBatteryInfo(batteryPercentage: Int, isCharging: Boolean) {
        this.findViewById<TextView>(R.id.textView_toolbar_battery).visibility = View.VISIBLE
        this.findViewById<ImageView>(R.id.imageView_toolbar_battery).visibility = View.VISIBLE

        this.findViewById<TextView>(R.id.textView_toolbar_battery).text = "$batteryPercentage%"

        // Charging always shows the recharge icon. Otherwise 70 and above gives icon 3, 30 to 69
        // gives icon 2, and anything below 30, negatives included, gives icon 1; for example, 69
        // gives icon 2 and 29 gives icon 1.
        val batteryIcon = if (isCharging) {
            this.batteryIconRecharge
        } else {
            if (batteryPercentage >= 70) {
                this.batteryIcon3
            } else if (batteryPercentage >= 30) {
                this.batteryIcon2
            } else {
                this.batteryIcon1
            }
        }

        this.findViewById<ImageView>(R.id.imageView_toolbar_battery).setImageDrawable(batteryIcon)
    }

    /**
     * INVISIBLE keeps the space the two views occupy, so the rest of the toolbar does not shift.
     */
    fun hiddenBattery() {
        this.findViewById<TextView>(R.id.textView_toolbar_battery).visibility = View.INVISIBLE
        this.findViewById<ImageView>(R.id.imageView_toolbar_battery).visibility = View.INVISIBLE
    }
}

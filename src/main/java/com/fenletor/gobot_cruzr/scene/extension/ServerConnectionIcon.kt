/*
 * A compound view that inflates a small layout holding an image view and, through connection(),
 * shows one of two server icons tinted with a success or failure color. Each constructor inflates
 * the same layout into this view, which connection() relies on to find the image view. The two
 * drawables are loaded once per view and reused on every call.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.fenletor.gobot_cruzr.R

/**
 * It indicates the status of server connection.
 */
class ServerConnectionIcon : RelativeLayout {

    /**
     * Property initializers run after the super constructor, so context is already set when these
     * drawables are loaded.
     */
    private val connectionSucceededIcon = ContextCompat.getDrawable(context, R.drawable.ico_server)
    private val connectionFailedIcon = ContextCompat.getDrawable(context, R.drawable.ico_server_unavailable)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_server_connection_status, this, true)
    }

    fun connection(succeeded: Boolean) {
        val tintColor = if (succeeded) {
            ContextCompat.getColor(context, R.color.colorIcon)
        } else {
            ContextCompat.getColor(context, R.color.colorIconFailed)
        }
        val icon = if (succeeded) {
            connectionSucceededIcon
        } else {
            connectionFailedIcon
        }
        icon!!.setTint(tintColor)
        (findViewById<ImageView>(R.id.imageView_server_connection_status)).setImageDrawable(icon)
    }

}

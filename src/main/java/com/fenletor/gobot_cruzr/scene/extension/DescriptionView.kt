/*
 * Plays an intro animation for a title, a sub-title and an icon. A middle line stretches, then the
 * title rises from below and the sub-title drops from above with an elastic ease while the icon
 * scales up. setDescriptionInfo() fills in the content and the hold time, startAnimation() runs
 * the sequence and tells a Listener once the icon finishes plus the hold, cancelAnimation() stops
 * everything, and reset() restores the starting pose for another run. The four animator fields are
 * shared by start, cancel and the icon's end callback.
 */
package com.fenletor.gobot_cruzr.scene.extension

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.ramijemli.easings.Easings
import com.ramijemli.easings.Interpolators
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.other.AnimatorListener
import java.lang.ref.WeakReference

class DescriptionView : ConstraintLayout {

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_description, this, true)
        // Starting pose: the title sits 180 px below and the sub-title 180 px above their laid-out
        // positions, and the animators bring both back to 0. reset() uses the same values.
        this.findViewById<TextView>(R.id.textView_usher_title).translationY = 180.0f
        this.findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180.0f
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_description, this, true)
        this.findViewById<TextView>(R.id.textView_usher_title).translationY = 180.0f
        this.findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180.0f
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_description, this, true)
        this.findViewById<TextView>(R.id.textView_usher_title).translationY = 180.0f
        this.findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180.0f
    }

    interface Listener {
        fun onAnimationEnd()
    }

    private val lineDuration = 500L
    private val titleDuration = 1800L
    private val subTitleDelay = 1000L

    /**
     * Time between the end of the icon animation and the listener being told. Each
     * setDescriptionInfo() call overwrites it.
     */
    private var holdingDuration = 1000L

    /**
     * image is a drawable resource id.
     */
    fun setDescriptionInfo(title: String, subTitle: String, image: Int, duration: Long = 1000L) {
        this.holdingDuration = duration
        this.findViewById<TextView>(R.id.textView_usher_title).text = title
        this.findViewById<TextView>(R.id.textView_usher_sub_title).text = subTitle
        this.findViewById<ImageView>(R.id.imageView_usher_description_icon).setImageDrawable(ContextCompat.getDrawable(this.context, image))
    }

    /**
     * Undoes what startAnimation() or cancelAnimation() left on the views, so startAnimation() can
     * run again from the same pose.
     */
    fun reset() {
        this.findViewById<View>(R.id.view_usher_middle_line).scaleX = 1.0f
        this.findViewById<TextView>(R.id.textView_usher_title).translationY = 180.0f
        this.findViewById<TextView>(R.id.textView_usher_sub_title).translationY = -180.0f

        this.findViewById<ImageView>(R.id.imageView_usher_description_icon).scaleX = 1.0f
        this.findViewById<ImageView>(R.id.imageView_usher_description_icon).scaleY = 1.0f
    }

    /**
     * Kept so that cancelAnimation() can stop each one and the icon's end callback can tell
     * whether its run is still the current one.
     */
    var lineAnimator: ObjectAnimator? = null
    var titleAnimator: ObjectAnimator? = null
    var subTitleAnimator: ObjectAnimator? = null
    var iconAnimator: ObjectAnimator? = null
    fun startAnimation(listener: Listener) {
        val weakReference = WeakReference(listener)

        // line
        val middleLineMaxScale = this.findViewById<ConstraintLayout>(R.id.viewGroup_usher_middle_line).width.toFloat()

        this.lineAnimator = ObjectAnimator.ofFloat(
            this.findViewById<View>(R.id.view_usher_middle_line),
            View.SCALE_X, middleLineMaxScale
        )?.apply {
            this.duration = this@DescriptionView.lineDuration
            this.start()
        }

        // title
        this.titleAnimator = ObjectAnimator.ofFloat(
            this.findViewById<TextView>(R.id.textView_usher_title),
            View.TRANSLATION_Y, 0.0f
        )?.apply {
            this.duration = this@DescriptionView.titleDuration
            this.interpolator = Interpolators(Easings.ELASTIC_OUT)
            // Starts when the line ends: the line runs from 0 to 500 ms and the title from 500 to
            // 2300 ms.
            this.startDelay = this@DescriptionView.lineDuration
            this.start()
        }

        // sub title
        this.subTitleAnimator = ObjectAnimator.ofFloat(
            this.findViewById<TextView>(R.id.textView_usher_sub_title),
            View.TRANSLATION_Y, 0.0f
        )?.apply {
            this.duration = this@DescriptionView.titleDuration
            this.interpolator = Interpolators(Easings.ELASTIC_OUT)
            // The sub-title and icon both start at 1000 ms and end at 2800 ms, and then the hold
            // begins.
            this.startDelay = this@DescriptionView.subTitleDelay
            this.start()
        }

        // icon
        this.iconAnimator = ObjectAnimator.ofPropertyValuesHolder(
            this.findViewById<ImageView>(R.id.imageView_usher_description_icon),
            PropertyValuesHolder.ofFloat(View.SCALE_X, this@DescriptionView.resources.getInteger(R.integer.usher_description_icon_size_ratio).toFloat()),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, this@DescriptionView.resources.getInteger(R.integer.usher_description_icon_size_ratio).toFloat())
        )?.apply {
            this.duration = this@DescriptionView.titleDuration
            this.interpolator = Interpolators(Easings.ELASTIC_OUT)
            this.startDelay = this@DescriptionView.subTitleDelay
            this.start()
            // Cancelling clears the weak reference, so a cancelled run never reaches the listener.
            this.addListener(object : AnimatorListener() {
                override fun onAnimationCancel(animation: Animator?) {
                    super.onAnimationCancel(animation)
                    weakReference.clear()
                }

                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    // Only the animator still stored in iconAnimator starts the hold, so the end
                    // of a run that has been replaced is ignored.
                    if (animation == this@DescriptionView.iconAnimator) {
                        val handler = Handler()
                        handler.postDelayed ({
                            handler.removeCallbacks(null)
                            // cancelAnimation() during the hold drops the animator: nobody is told.
                            if (this@apply == this@DescriptionView.iconAnimator) weakReference.get()?.onAnimationEnd()
                            // Listeners are detached and the reference cleared, so this run cannot
                            // notify twice.
                            this@apply.removeAllListeners()
                            weakReference.clear()
                        }, this@DescriptionView.holdingDuration)
                    }
                }
            })
        }
    }

    /**
     * For each animator, cancel() followed by end() leaves its view at the final value rather than
     * midway, so call reset() before the next start. Removing the listeners and nulling the fields
     * also makes a pending hold skip its notification.
     */
    fun cancelAnimation() {
        this.lineAnimator?.cancel()
        this.lineAnimator?.end()
        this.lineAnimator?.removeAllListeners()
        this.lineAnimator = null

        this.titleAnimator?.cancel()
        this.titleAnimator?.end()
        this.titleAnimator?.removeAllListeners()
        this.titleAnimator = null

        this.subTitleAnimator?.cancel()
        this.subTitleAnimator?.end()
        this.subTitleAnimator?.removeAllListeners()
        this.subTitleAnimator = null

        this.iconAnimator?.cancel()
        this.iconAnimator?.end()
        this.iconAnimator?.removeAllListeners()
        this.iconAnimator = null
    }
}

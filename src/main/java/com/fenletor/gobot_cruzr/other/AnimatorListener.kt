/*
 * Implements every Animator.AnimatorListener callback with an empty body, and the class is open,
 * so a subclass overrides only the callbacks it needs.
 */
package com.fenletor.gobot_cruzr.other

import android.animation.Animator

open class AnimatorListener : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {}
    override fun onAnimationEnd(animation: Animator?) {}
    override fun onAnimationCancel(animation: Animator?) {}
    override fun onAnimationStart(animation: Animator?) {}
}

// Stand-in for the easing library (com.ramijemli.easings), which no registry serves: the one
// curve the app uses, as an Android interpolator.
package com.ramijemli.easings

import android.animation.TimeInterpolator
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

enum class Easings {
    ELASTIC_OUT
}

class Interpolators(private val easing: Easings) : TimeInterpolator {
    override fun getInterpolation(input: Float): Float = when (easing) {
        Easings.ELASTIC_OUT -> when (input) {
            0f, 1f -> input
            else -> (2.0.pow(-10.0 * input) * sin((input * 10 - 0.75) * (2 * PI / 3)) + 1).toFloat()
        }
    }
}

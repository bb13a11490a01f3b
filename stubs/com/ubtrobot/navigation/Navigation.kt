// Stand-in for the Cruzr robot SDK's navigation (com.ubtrobot.navigation): the map, its markers
// and a navigation that takes a set time and then arrives.
package com.ubtrobot.navigation

import android.os.Handler
import android.os.Looper
import com.ubtrobot.async.ProgressivePromise
import java.util.concurrent.TimeUnit

data class Point(val x: Float, val y: Float)

data class Marker(val title: String, val position: Point, val rotation: Float = 0f, val z: Float = 0f)

data class GroundOverlay(val originInImage: Point)

data class NavMap(
    val markerList: List<Marker> = emptyList(),
    val scale: Float = 0f,
    val groundOverlayList: List<GroundOverlay> = listOf(GroundOverlay(Point(0f, 0f)))
)

/** A goal's position; its rotation and height are the robot's own concern. */
class Location private constructor(val position: Point) {
    class Builder(private val position: Point) {
        fun setRotation(rotation: Float) = this
        fun setZ(z: Float) = this
        fun build() = Location(position)
    }
}

class NavigationOption private constructor(val destination: Location, val maxSpeed: Float) {
    class Builder(private val destination: Location) {
        private var maxSpeed = 0f
        fun setMaxSpeed(maxSpeed: Float) = apply { this.maxSpeed = maxSpeed }
        fun build() = NavigationOption(destination, maxSpeed)
    }
}

class NavigationProgress(val location: Location)

class NavigationException(message: String) : Exception(message)

class MapPromise(private val map: () -> NavMap) {
    fun getInterruptibly(timeout: Long, unit: TimeUnit): NavMap = map()
}

class NavigationManager {
    companion object {
        const val SERVICE = "navigation"
    }

    /** The robot's current map. */
    @Volatile
    var navMap = NavMap()

    /** How long a navigation takes. */
    var durationMillis = 1000L

    /** The navigations asked for (destination and speed), in order. */
    val navigations = mutableListOf<NavigationOption>()

    private val handler = Handler(Looper.getMainLooper())
    private var current: ProgressivePromise<Void, NavigationException, NavigationProgress>? = null

    val currentNavMap: MapPromise
        get() = MapPromise { navMap }

    val isNavigating: Boolean
        get() = current?.isDone == false

    fun navigate(option: NavigationOption): ProgressivePromise<Void, NavigationException, NavigationProgress> {
        current?.cancel()
        navigations += option
        val promise = ProgressivePromise<Void, NavigationException, NavigationProgress>(onCancel = {
            handler.removeCallbacksAndMessages(null)
        })
        current = promise
        handler.post { promise.reportProgress(NavigationProgress(option.destination)) }
        handler.postDelayed({ promise.resolve(null) }, durationMillis)
        return promise
    }
}

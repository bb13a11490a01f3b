/*
 * Reads the robot's current navigation map and caches its markers, scale and first ground overlay
 * origin in Device. It then uploads the distinct marker titles and returns the server's response
 * body.
 */
package com.fenletor.gobot_cruzr.scene.splash

import com.orhanobut.logger.Logger
import com.ubtrobot.Robot
import com.ubtrobot.navigation.Marker
import com.ubtrobot.navigation.NavigationManager
import com.fenletor.gobot_cruzr.model.LocationModel
import com.fenletor.gobot_cruzr.model.LocationResponse
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.webservice.WebService

import java.net.SocketException
import java.util.concurrent.TimeUnit

// This function send the list of marker to the web service
suspend fun sendLocationsToServer(): LocationResponse? {
    try {
        val navigationManager = Robot.globalContext().getSystemService(NavigationManager.SERVICE) as NavigationManager

        val locationList: MutableList<String> = mutableListOf()
        val markers: ArrayList<Marker> = arrayListOf()

        // Get all locations from NavMap
        val navMapResult = navigationManager.currentNavMap.getInterruptibly(5000, TimeUnit.MILLISECONDS)
        // With no map or no markers, both lists stay empty. Device.markerList is then cleared and
        // an empty title list is uploaded.
        if (navMapResult != null && navMapResult.markerList.size > 0) {
            navMapResult.markerList.forEach { marker ->
                locationList.add(marker.title)
                markers.add(marker)
            }
        }

        // The list is replaced on every call, not merged with earlier results.
        Device.markerList = markers

        // Get the map scale
        navMapResult?.let { Device.mapScale = it.scale }

        // Get the origin of ground overlay 0
        navMapResult?.groundOverlayList?.get(0)?.originInImage?.apply {
            Device.mapOriginX = x
            Device.mapOriginY = y
        }

        // distinct drops repeated titles, so the titles A, B, A are sent as A, B.
        val status = WebService.API.sendLocationsToServer(LocationModel(locationList.distinct()))
        Logger.i("Upload Locations - ${status.body()}")

        // An absent body gives null here.
        return status.body()
    } catch (e: SocketException) {
        throw e
    } catch (e: Exception) {
        throw e
    }
}

/*
 * Declares the server endpoints that Retrofit turns into suspend calls. Because three of the paths
 * start with "/", they resolve against the host root of the base URL rather than its path.
 */
package com.fenletor.gobot_cruzr.webservice

import com.fenletor.gobot_cruzr.model.DeviceInformation
import com.fenletor.gobot_cruzr.model.LocationModel
import com.fenletor.gobot_cruzr.model.LocationResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

interface RestfulService {

    /**
     * Returns the raw Response, so the caller must check the HTTP status itself.
     */
    @GET("/api/devices/{id}")
    suspend fun fetchDeviceInformation(@Path("id") deviceId: String): Response<DeviceInformation>

    @GET("{filePath}")
    @Streaming
    suspend fun downloadFile(@Path("filePath", encoded = true) filePath : String): ResponseBody

    @POST("/api/locations")
    suspend fun sendLocationsToServer(@Body locations: LocationModel): Response<LocationResponse>
}

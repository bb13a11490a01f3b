/*
 * Holds one Retrofit client and its RestfulService, built from the web-service URL preference.
 * rebuild must run before API is first read, and again after that preference changes, because the
 * URL is read only while building.
 */
package com.fenletor.gobot_cruzr.webservice

import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class WebService private constructor() {

    /**
     * Both lateinit fields are set together in build, and reading them before build throws.
     */
    private lateinit var retrofit: Retrofit
    private lateinit var restfulService: RestfulService

    companion object {
        private val shared: WebService = WebService()
        fun get(): WebService {
            return shared
        }
        /**
         * Throws UninitializedPropertyAccessException if rebuild has never been called.
         */
        val API: RestfulService
            get(): RestfulService {
                return shared.restfulService
            }
    }

    fun rebuild() {
        build()
    }

    private fun build() {
        retrofit = buildRetrofit()
        // Must run after retrofit is assigned, since the service is created from it.
        restfulService = buildRestfulService(retrofit)
    }

    private fun buildRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(GoBotCruzr.getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def))
                .client(buildOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    private fun buildOkHttpClient(): OkHttpClient {

        // Connecting may take up to one minute, while each read or write may wait up to 30
        // seconds.
        return OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    private fun buildRestfulService(retrofit: Retrofit): RestfulService {
        return retrofit.create(RestfulService::class.java)
    }
}

package com.fenletor.gobot_cruzr

import android.os.Environment
import android.os.Looper
import android.provider.Settings
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.webservice.RestaurantWebService
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * What every test starts from: the app's process state cleared, this device registered as
 * DEVICE_ID with its permissions granted, as Android and the restaurant would have it.
 */
abstract class AppTest {
    companion object {
        const val DEVICE_ID = "cruzr-0001"
        val SAMPLE = File("stubs/webservice-sample")
    }

    lateinit var app: GoBotCruzr
    var web: RestaurantWebService? = null

    @Before
    fun setUpApp() {
        app = RuntimeEnvironment.getApplication() as GoBotCruzr
        shadowOf(app).grantPermissions(*GoBotCruzr.requiredPermissions)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        // One external storage, as on a device: the public folders lie in it.
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        DataHelper.modes = ArrayList()
        DataHelper.appLabels = ArrayList()
        DataHelper.bluetoothDeviceButtons = ArrayList()
        DataHelper.usherLocationResponse = null
        DataHelper.changeUsherInit = null
        DataHelper.chargeLocation = null
        Device.isTrip = false
        Device.isOverHeat = false
        Device.isCharging = false
        Device.isLowEnergy = false
        Device.currentLocale = null
    }

    @After
    fun tearDownWeb() {
        web?.stop()
    }

    /** A copy of the sample web-service folder whose device JSON the edit changes. */
    fun editedSample(edit: (JsonObject) -> Unit): File {
        val folder = Files.createTempDirectory("webservice").toFile()
        SAMPLE.copyRecursively(folder)
        val file = File(folder, "api/devices/$DEVICE_ID.json")
        file.writeText(JsonParser.parseString(file.readText()).asJsonObject.also(edit).toString())
        return folder
    }

    fun startWebService(folder: File = SAMPLE): RestaurantWebService =
        RestaurantWebService(0, folder).start().also {
            web = it
            GoBotCruzr.setPreferenceAsString(R.string.pref_webServiceUrl_key, "http://127.0.0.1:${it.port}/")
        }

    /** Runs the main looper, its clock following the wall clock, until the condition holds. */
    fun idleUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}

/*
 * Runs BluetoothService against a paired device named with the settings default, and plays the
 * device's side of the serial link through the Robolectric socket streams. Lines end in \r\n. The
 * device sends single letters, which the service turns into MQTT reports and StopTask events, and
 * the service writes bracketed commands back. box() reaches the open socket by reflection, so it
 * works only after start() has connected and only while that link is the current one.
 */
package com.fenletor.gobot_cruzr.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.widget.VideoView
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.bluetooth.SerialSocket
import com.fenletor.gobot_cruzr.model.BluetoothDeviceButton
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.scene.usher.UsherMainFragment
import com.ubtrobot.Robot
import com.ubtrobot.power.BatteryProperties
import com.ubtrobot.power.PowerManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.concurrent.CopyOnWriteArrayList

/** The power box is a paired serial device named in the settings. */
@RunWith(RobolectricTestRunner::class)
class BluetoothServiceTest : AppTest() {

    /**
     * Set by start(); stopService destroys it after each test.
     */
    private lateinit var controller: ServiceController<BluetoothService>
    /**
     * Collects isStop from every StopTask event; a copy-on-write list lets events be added on the
     * posting thread while the test thread polls it.
     */
    val stops = CopyOnWriteArrayList<Boolean>()

    @Subscribe
    fun onStop(event: BluetoothService.Event.StopTask) {
        stops += event.isStop
    }

    @Before
    fun pairThePowerBox() {
        // BLUETOOTH_CONNECT is granted first so the service may reach the bonded device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val box = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // Named with the settings default, the same name start() passes, so the service finds this
        // device among the bonded ones.
        shadowOf(box).setName(app.getString(R.string.pref_bluetooth_device_def))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(box))
        // One light button: the letters E and F sent by the box appear on its status topic, and
        // its <12 OFF> command reaches the box when its switch topic receives it.
        DataHelper.bluetoothDeviceButtons = arrayListOf(BluetoothDeviceButton("light", "Light", "<12 OFF>", "F", "<12 ON>", "E",
            "cmd/cruzr/$DEVICE_ID/bluetooth/light/switch", "dt/cruzr/$DEVICE_ID/bluetooth/light/status", null))
        EventBus.getDefault().register(this)
    }

    @After
    fun stopService() {
        // Unregistering keeps this test object from receiving a later test's events.
        EventBus.getDefault().unregister(this)
        controller.destroy()
    }

    private fun start() {
        val intent = Intent(app, BluetoothService::class.java).putExtra(BluetoothService.name, app.getString(R.string.pref_bluetooth_device_def))
        controller = Robolectric.buildService(BluetoothService::class.java, intent).create().startCommand(0, 1)
        // The first switched report comes whether the link opened (1) or failed (0), so start()
        // returns either way.
        idleUntil { published.on("bluetooth/switched").isNotEmpty() }
    }

    /** The socket the app opened to the box, as the box sees it. */
    private fun box(): BluetoothSocket {
        // The service's private socket field holds a SerialSocket, whose own socket field is the
        // Bluetooth socket.
        val serial = BluetoothService::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(controller.get())
        return SerialSocket::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(serial) as BluetoothSocket
    }

    private fun boxSends(text: String) = shadowOf(box()).inputStreamFeeder.apply { write(text.toByteArray()); flush() }

    /**
     * Reads only the bytes available now, so each call drains them and the next call sees only
     * later writes.
     */
    private fun boxReceived(): String {
        val sink = shadowOf(box()).outputStreamSink
        return String(ByteArray(sink.available()).also { sink.read(it) })
    }

    @Test
    fun powerBoxLinkReportsAndCommands() {
        (Robot.globalContext().getSystemService(PowerManager.SERVICE) as PowerManager).batteryProperties = BatteryProperties(50, isChargerAcOnline = true)
        start()
        assertEquals(listOf("1"), published.on("bluetooth/switched"))
        assertTrue(Device.isBluetoothConnected)
        assertEquals("<CHARGING>\r\n<CONNECTED>\r\n", boxReceived())

        boxSends("H\r\n")
        idleUntil { published.on("bluetooth/overheating") == listOf("1") }
        // E goes to the light's status topic and T raises a StopTask with isStop true.
        boxSends("E\r\nT\r\n")
        idleUntil { stops == listOf(true) }
        assertEquals(listOf("E"), published.on("bluetooth/light/status"))

        receive("bluetooth/light/switch", """{"actionId": "B1", "command": "<12 OFF>"}""")
        idleUntil { published.on("received") == listOf("B1") }
        idleUntil { boxReceived() == "<12 OFF>\r\n" }

        // Mode 0 closes the link, publishes 0 and saves the service as switched off.
        receive("bluetooth/switch", """{"actionId": "B2", "mode": 0}""")
        idleUntil { published.on("bluetooth/switched") == listOf("1", "0") }
        assertFalse(GoBotCruzr.getPreferenceAsBoolean(R.string.pref_bluetooth_service_key, R.bool.pref_bluetooth_service_def))
        ShadowBluetoothDevice.reset() // Robolectric hands out one socket until then; a device opens a new one
        receive("bluetooth/switch", """{"actionId": "B3", "mode": 1}""")
        idleUntil { published.on("bluetooth/switched") == listOf("1", "0", "1") }

        // Closing the feeder ends the service's input stream, so it reports the link down.
        shadowOf(box()).inputStreamFeeder.close()
        idleUntil { published.on("bluetooth/switched") == listOf("1", "0", "1", "0") }
        assertFalse(Device.isBluetoothConnected)
    }

    @Test
    fun reportsThatRepeatTheStateOrArriveInPiecesPublishOnlyChanges() {
        start()
        // Split across two writes, the lines are H, H, N, N, F, F; only changes publish:
        // overheating 1 then 0, and F once.
        boxSends("H\r\nH\r\nN")
        boxSends("\r\nN\r\nF\r\nF\r\n")
        idleUntil { published.on("bluetooth/light/status").isNotEmpty() && published.on("bluetooth/overheating").size >= 2 }
        assertEquals(listOf("1", "0"), published.on("bluetooth/overheating"))
        assertEquals(listOf("F"), published.on("bluetooth/light/status"))
    }

    @Test
    fun failedConnectionPublishesSwitchedOff() {
        // With nothing bonded the named device can't be found, so only 0 is published.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emptySet())
        start()
        assertEquals(listOf("0"), published.on("bluetooth/switched"))
    }

    @Test
    fun boxTripStopsTheMainScreenAndSafeResumesIt() {
        val usher = launchUsher()
        start()
        // T puts the main screen into the dizzy face and S returns it to the general face.
        boxSends("T\r\n")
        idleUntil { published.on("bluetooth/tripped").lastOrNull() == "1" }
        val eyes = (usher.supportFragmentManager.findFragmentById(R.id.fragment_usher_view) as UsherMainFragment)
            .requireView().findViewById<VideoView>(R.id.videoView_usher_main_eye_emotion)
        idleUntil { shadowOf(eyes).videoURIString.endsWith("/raw/" + R.raw.dizzy_animation_face) }

        boxSends("S\r\n")
        idleUntil { published.on("bluetooth/tripped").lastOrNull() == "0" }
        idleUntil { shadowOf(eyes).videoURIString.endsWith("/raw/" + R.raw.general_animation_face) }
        assertFalse(Device.isTrip)
    }
}

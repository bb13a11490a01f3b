/*
 * Keeps a Bluetooth serial link to one paired classic device and relays traffic between that link,
 * MQTT and EventBus. The device is chosen by a name or address passed in the start intent. Connect
 * and disconnect run on a private background HandlerThread, and the socket reports back through
 * the SerialListener callbacks, which move the Connected state to True or back to False. Outgoing
 * text goes through send, which drops it unless connected; incoming messages go through receive,
 * which updates shared Device flags and publishes changes. onCreate must run before onStartCommand
 * because the handler is created there.
 */
package com.fenletor.gobot_cruzr.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import com.orhanobut.logger.Logger
import com.ubtrobot.Robot
import com.ubtrobot.power.BatteryListener
import com.ubtrobot.power.BatteryProperties
import com.ubtrobot.power.PowerManager
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.bluetooth.SerialSocket
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.BluetoothOnOff
import com.fenletor.gobot_cruzr.other.BluetoothStatus
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The service is its own socket listener and battery listener, so serial and power callbacks land
 * directly on its methods.
 */
class BluetoothService: Service(), SerialSocket.SerialListener, BatteryListener {

    sealed class Event {
        /**
         * Posted with true on a TRIP message and false on a SAFE message, and only when the trip
         * flag actually changes.
         */
        data class StopTask(val isStop: Boolean) : Event()
    }

    /**
     * Pending is set just before socket.connect and only onSerialConnect raises it to True; send
     * writes only in True.
     */
    private enum class Connected { False, Pending, True }

    private lateinit var mBackgroundThread: HandlerThread
    private lateinit var mBackgroundHandler: Handler
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var powerManager: PowerManager? = null
    private val robot = Robot.globalContext()
    /**
     * Bonded devices that are not LE-only, filled once in onCreate and searched by name in
     * connect.
     */
    private val deviceList: ArrayList<BluetoothDevice> = ArrayList()
    private var socket: SerialSocket? = null
    private var connected: Connected = Connected.False
    /**
     * Set last in onDestroy; connect and disconnect check it so late or queued work neither
     * reconnects nor publishes.
     */
    private var isDestroyed: Boolean = false
    /**
     * Replaced by each start intent; it is matched against bonded device names first, and
     * otherwise used as a hardware address.
     */
    var bluetoothInfo: String = ""

    companion object {
        const val name = "BluetoothInfo"
    }

    /**
     * Lifecycle
     */
    override fun onCreate() {
        super.onCreate()

        // Registered here and unregistered in onDestroy, so MQTT tasks are delivered only while
        // the service exists.
        EventBus.getDefault().register(this)
        Logger.d("BluetoothService onCreate")

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        socket = SerialSocket()

        refreshBluetoothDevices()

        powerManager = robot.getSystemService(PowerManager.SERVICE) as PowerManager?
        powerManager?.registerBatteryListener(this)

        // mBackgroundHandler is assigned only here, which onStartCommand and the switch subscriber
        // rely on.
        mBackgroundThread = HandlerThread("${this::class.java.simpleName}-BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND).also {
            it.start()
            mBackgroundHandler = Handler(it.looper)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d("BluetoothService onStartCommand")

        // A missing intent or missing String extra throws NoSuchElementException rather than
        // connecting to nothing.
        if (intent == null) throw NoSuchElementException()
        bluetoothInfo = intent.getSerializableExtra(name) as? String ?: throw NoSuchElementException()

        // Auto-connect only when the stored preference is on; onSerialConnect sets it true and a
        // posting disconnect sets it false, so the last state survives restarts.
        if (GoBotCruzr.getPreferenceAsBoolean(
                R.string.pref_bluetooth_service_key,
                R.bool.pref_bluetooth_service_def
            )) {
            mBackgroundHandler.post {
                Logger.i("BluetoothService connect")
                connect()
            }
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Queued connect or disconnect work is dropped before the thread quits, so none of it runs
        // after teardown.
        mBackgroundHandler.removeCallbacksAndMessages(null)
        mBackgroundThread.quit()

        super.onDestroy()
        EventBus.getDefault().unregister(this)
        Logger.d("BluetoothService onDestroy")
        powerManager?.unregisterBatteryListener(this)

        // post = false leaves the preference and the MQTT switch topic unchanged, so the next
        // start reconnects if the link was on.
        if (connected != Connected.False) {
            disconnect(post = false)
        }

        Device.isOverHeat = false
        Device.isTrip = false

        socket?.shutdownExecutors()
        socket = null
        isDestroyed = true
    }

    /**
     * Override
     */
    override fun onBatteryChanged(batteryData: BatteryProperties?) {
        checkBatteryStatus(batteryData = batteryData)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Private
     */
    private fun checkBatteryStatus(batteryData: BatteryProperties?) {
        // Either charger source triggers a CHARGING notice; null data sends nothing, and send
        // itself drops it while not connected.
        if (batteryData?.isChargingStationOnline == true || batteryData?.isChargerAcOnline == true) {
            send(BluetoothStatus.CHARGING.outputValue)
        }
    }

    private fun refreshBluetoothDevices() {
        deviceList.clear()
        val pairedDevices: Set<BluetoothDevice>? = bluetoothAdapter?.bondedDevices
        pairedDevices?.forEach { device ->
            val deviceType = device.type
            // LE-only devices are skipped because the link is a classic serial socket; dual-mode
            // devices are kept.
            if (deviceType != BluetoothDevice.DEVICE_TYPE_LE) {
                deviceList.add(device)
            }

            Logger.i(device.name)
        }
    }

    private fun connect() {
        // indexOfFirst returns -1 when no name matches, getOrNull(-1) returns null, and connect
        // then treats bluetoothInfo as an address.
        val deviceIndex = deviceList.indexOfFirst { it.name == bluetoothInfo }

        val device = deviceList.getOrNull(index = deviceIndex)
        Logger.i("BluetoothService device ${device?.name} ")

        if (isDestroyed) return
        try {
            val remoteDevice = if (device == null) {
                // An invalid address makes getRemoteDevice throw; the catch routes it to
                // onSerialConnectError, which disconnects and publishes OFF.
                bluetoothAdapter!!.getRemoteDevice(bluetoothInfo)
            } else {
                bluetoothAdapter!!.getRemoteDevice(device.address)
            }

            connected = Connected.Pending
            socket!!.connect(GoBotCruzr.appContext, this, remoteDevice)
        } catch (e: Exception) {
            onSerialConnectError(e)
        }
    }

    private fun disconnect(post: Boolean = true) {
        // The state is cleared before the socket closes, so a concurrent send stops writing.
        connected = Connected.False
        Device.isBluetoothConnected = false
        socket?.disconnect()

        if (isDestroyed) return

        // Errors use the default post = true as well, so a failed connection also turns
        // auto-connect off and publishes OFF.
        if (post) {
            GoBotCruzr.setPreferenceAsBoolean(R.string.pref_bluetooth_service_key, value = false)
            MQTTManager.shared.publishMessageToBroker(
                MQTTManager.bluetoothSwitchedTopic, BluetoothOnOff.OFF.value)
        }
    }

    private fun send(str: String) {
        if (connected != Connected.True) {
            Logger.i("Bluetooth not connected")
            return
        }

        try {
            Logger.i("BluetoothService Send: $str")
            // CRLF is appended, so "<CONNECTED>" goes out as 13 bytes.
            val data = (str + '\r' + '\n').toByteArray()
            socket!!.write(data)
        } catch (e: Exception) {
            Logger.i("BluetoothService Send: ${e.message}")
            // A failed write is treated as a lost link.
            onSerialIoError(e)
        }
    }

    private fun receive(data: ByteArray) {
        // Each onSerialRead chunk is parsed as one whole message, with at most one leading and one
        // trailing newline removed; a stray carriage return stays and will match nothing.
        val message = String(data).removePrefix("\n").removeSuffix("\n")

        if (message == BluetoothStatus.NORMAL_TEMPERATURE.inputValue) {
            // Overheat publishes happen only on a change of state, so repeated identical readings
            // send nothing new.
            if (Device.isOverHeat) {
                Logger.i("BluetoothService Receive: NORMAL TEMPERATURE")
                Device.isOverHeat = false
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.bluetoothOverheatingTopic, BluetoothOnOff.OFF.value)
            }
        } else if (message == BluetoothStatus.HOT.inputValue) {
            if (Device.isOverHeat == false) {
                Logger.w("BluetoothService Receive: HOT")
                Device.isOverHeat = true
                MQTTManager.shared.publishMessageToBroker(
                    MQTTManager.bluetoothOverheatingTopic, BluetoothOnOff.ON.value)
            }
        } else if (message == BluetoothStatus.SAFE.inputValue) {
            if (Device.isTrip) {
                Logger.i("BluetoothService Receive: SAFE")
                Device.isTrip = false
                EventBus.getDefault().post(Event.StopTask(false))
            }
        } else if (message == BluetoothStatus.TRIP.inputValue) {
            if (Device.isTrip == false) {
                Logger.w("BluetoothService Receive: TRIP")
                Device.isTrip = true
                EventBus.getDefault().post(Event.StopTask(true))
            }
        } else if (message == BluetoothStatus.CHARGING.inputValue) {
            // Charging replies are only logged.
            Logger.i("BluetoothService Receive: Charging")
        } else {
            // Voltage messages update their flags and then still fall through to the button
            // matching below.
            if (message == BluetoothStatus.ON_5V.inputValue) {
                Device.ON_5v = true
            } else if (message == BluetoothStatus.ON_12V.inputValue) {
                Device.ON_12v = true
            } else if (message == BluetoothStatus.OFF_5V.inputValue) {
                Device.ON_5v = false
            } else if (message == BluetoothStatus.OFF_12V.inputValue) {
                Device.ON_12v = false
            }
            // The first button whose onData or offData equals the message wins and return ends
            // receive; an unknown (null) isOn publishes in either direction.
            DataHelper.bluetoothDeviceButtons.forEach { button ->
                if (message == button.onData) {
                    if (button.isOn == false || button.isOn == null) {
                        button.isOn = true
                        MQTTManager.shared.publishMessageToBroker(button.statusTopic, button.onData)
                    }
                    return
                } else if (message == button.offData) {
                    if (button.isOn == true || button.isOn == null) {
                        button.isOn = false
                        MQTTManager.shared.publishMessageToBroker(button.statusTopic, button.offData)
                    }
                    return
                }
            }
        }
    }

    /**
     * SerialListener
     */
    override fun onSerialConnect() {
        Logger.i("BluetoothService Bluetooth connected")
        // True is set only here; a Pending connection has no other way to become True.
        connected = Connected.True
        Device.isBluetoothConnected = true
        // Battery status is checked now that sending is allowed, so a robot already charging is
        // reported without waiting for a battery change.
        checkBatteryStatus(batteryData = powerManager?.batteryProperties)
        send("<CONNECTED>")
        // Remembering true makes later starts connect automatically.
        GoBotCruzr.setPreferenceAsBoolean(R.string.pref_bluetooth_service_key, value = true)
        MQTTManager.shared.publishMessageToBroker(
            MQTTManager.bluetoothSwitchedTopic, BluetoothOnOff.ON.value)
    }

    override fun onSerialConnectError(e: Exception) {
        Logger.e("BluetoothService connection failed: ${e.message}")
        // Uses the default post = true, so a connect failure publishes OFF and turns auto-connect
        // off.
        disconnect()
    }

    override fun onSerialRead(data: ByteArray) {
        receive(data)
    }

    override fun onSerialIoError(e: Exception) {
        Logger.e("BluetoothService connection lost: ${e.message}")
        disconnect()
    }

    /**
     * EventBus From MQTTManager
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.BluetoothSwitchTask) {
        // Mode 0 queues disconnect and mode 1 queues connect on the background handler, so they
        // run in the order asked; any other mode is ignored.
        when (event.mode) {
            0 -> mBackgroundHandler.post { disconnect() }
            1 -> mBackgroundHandler.post {
                connect()
            }
        }
    }

    /**
     * Commands run on an EventBus background thread, not on mBackgroundHandler, so they can
     * interleave with connect or disconnect; send drops them unless connected.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.BluetoothCommandTask) {
        send(event.command)
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.BluetoothDebugTask) {
        send(event.value)
    }
}

/*
 * Bridges an MQTT broker, reached through the PaperCupPhone library, and the app's EventBus.
 * startService subscribes to command topics under "cmd/cruzr/<androidId>", plus one topic per
 * Bluetooth device button, and sets a last-will that marks the robot disconnected. Each incoming
 * message arrives as a PaperCupPhone IncomingMessage event and is matched against those topics.
 * Most are parsed with Gson, acknowledged by publishing their actionId, and reposted as one of the
 * nested Event types. Outgoing publishes are posted on the bus as PublishMessage events.
 * Connection changes update isConnected and republish a status snapshot to the
 * "dt/cruzr/<androidId>" topics.
 */
package com.fenletor.gobot_cruzr.mqtt

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kevincheng.papercupphone.PaperCupPhone
import com.kevincheng.papercupphone.PaperCupPhoneAdapter
import com.orhanobut.logger.Logger
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.ActionResponse
import com.fenletor.gobot_cruzr.model.BluetoothCommandResponse
import com.fenletor.gobot_cruzr.model.BluetoothResponse
import com.fenletor.gobot_cruzr.model.BluetoothStopResponse
import com.fenletor.gobot_cruzr.model.CommonResponse
import com.fenletor.gobot_cruzr.model.DeliverFoodResponse
import com.fenletor.gobot_cruzr.model.ManualTaskResponse
import com.fenletor.gobot_cruzr.model.PatrollerResponse
import com.fenletor.gobot_cruzr.model.PromotionResponse
import com.fenletor.gobot_cruzr.model.SwitchModeResponse
import com.fenletor.gobot_cruzr.model.UsherLocationResponse
import com.fenletor.gobot_cruzr.other.BluetoothOnOff
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.service.BluetoothService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.google.gson.JsonSyntaxException

class MQTTManager {

    /**
     * Each value is the string code published on cruzrConnectTopic. DISCONNECTED ("0") is also the
     * last-will payload, so the broker sends the same code when the link drops unexpectedly.
     */
    enum class ConnectState(val value: String) {
        DISCONNECTED("0"),
        CONNECTING("1"),
        CONNECTED("2")
    }

    /**
     * The value code goes out on stateTopic through publishCurrentState, which also stores the
     * enum in Device.currentRobotState for later snapshots.
     */
    enum class RobotState(val value: String) {
        READY("0"),
        WORKING("1"),
        INITIALING("2"),
        CANCELING("3"),
        HOMING("4"),
        CHARGING("5"),
        ORDERSRECEIVED("6"),
        ORDERSARRIVED("7")
    }

    /**
     * These are the events this class posts on the default EventBus after handling a broker
     * message. Most wrap the whole parsed response, but BluetoothSwitchTask and
     * BluetoothCommandTask carry a single field, and ChargeTask is posted here only with true.
     */
    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        data class UsherHaveBeenUpdated(val usherLocationResponse: UsherLocationResponse) : Event()
        data class CancelTask(val actionResponse: ActionResponse) : Event()
        data class FoodDeliverHaveBeenUpdated(val deliverFoodResponse: DeliverFoodResponse) : Event()
        data class SwitchModeTask(val switchModeResponse: SwitchModeResponse) : Event()
        data class ChargeTask(val isCharging: Boolean) : Event()
        data class WakeUpTask(val actionResponse: ActionResponse) : Event()
        data class PromotionTask(val response: PromotionResponse) : Event()
        data class PatrollerTask(val response: PatrollerResponse) : Event()
        data class BluetoothDebugTask(val value: String) : Event()
        data class BluetoothSwitchTask(val mode: Int) : Event()
        data class BluetoothCommandTask(val command: String) : Event()
        data class ManualTask(val response: ManualTaskResponse) : Event()
    }

    /**
     * Written only by onConnectionStatusEvent on an EventBus background thread, and read through
     * isConnected.
     */
    private var _isConnected = false

    companion object {
        /**
         * Every topic getter rebuilds its string on each access from Device.androidId. For
         * example, androidId "abc" gives "cmd/cruzr/abc" here and "cmd/cruzr/abc/charge" for
         * chargeTopic.
         */
        private val subTopic: String
            get() = "cmd/cruzr/${Device.androidId}"

        private val pubTopic: String
            get() = "dt/cruzr/${Device.androidId}"

        /**
         * The backslash escapes Kotlin's template sign, so the topic literally begins with
         * "$CONNECTED/" and sits outside subTopic. A message on it makes onMessageEvent republish
         * the full status snapshot.
         */
        private val queryConnection: String
            get() = "\$CONNECTED/${Device.androidId}"

        private val showTableTopic: String
            get() = "${subTopic}/show-table"

        private val deliverFoodTopic: String
            get() = "${subTopic}/deliver-food"

        private val cancelTopic: String
            get() = "${subTopic}/cancel"

        private val switchModeTopic: String
            get() = "${subTopic}/switch-mode"

        private val chargeTopic: String
            get() = "${subTopic}/charge"

        private val wakeUpTopic: String
            get() = "${subTopic}/wake-up"

        private val promoterTopic: String
            get() = "${subTopic}/start-promotion"

        private val patrollerTopic: String
            get() = "${subTopic}/start-patrol"

        private val runTasksTopic: String
            get() = "${subTopic}/start-tasks"

        private val bluetoothTopic: String
            get() = "${subTopic}/bluetooth/switch"

        /**
         * Public template that contains the literal token from bluetoothDeviceCode. Subscriptions
         * do not use it; startService subscribes to each button's own commandTopic instead.
         */
        val bluetoothCommandTopic: String
            get() = "${subTopic}/bluetooth/${bluetoothDeviceCode}/switch"

        private val restartTopic: String
            get() = "${subTopic}/restart-app"

        private val rebootTopic: String
            get() = "${subTopic}/reboot-device"

        /**
         * Public so other components can publish status on it through publishMessageToBroker.
         */
        val cruzrConnectTopic: String
            get() = "${pubTopic}/connected"

        val stateTopic: String
            get() = "${pubTopic}/state"

        val modeTopic: String
            get() = "${pubTopic}/mode"

        val batteryTopic: String
            get() = "${pubTopic}/battery"

        /**
         * Carries acknowledgements, meaning the actionId of each accepted command, before that
         * command is forwarded on the bus.
         */
        private val receivedTopic: String
            get() = "${pubTopic}/received"

        val bluetoothSwitchedTopic: String
            get() = "${pubTopic}/bluetooth/switched"

        val bluetoothOverheatingTopic: String
            get() = "${pubTopic}/bluetooth/overheating"

        val bluetoothTrippedTopic: String
            get() = "${pubTopic}/bluetooth/tripped"

        val bluetoothChargingTopic: String
            get() = "${pubTopic}/bluetooth/charging"

        val bluetoothStatusTopic: String
            get() = "${pubTopic}/bluetooth/${bluetoothDeviceCode}/status"

        val messageTopic: String
            get() = "${pubTopic}/message"

        val commandTopic: String
            get() = "${pubTopic}/command"

        val messageReminderTopic: String
            get() = "${pubTopic}/messageReminder"

        /**
         * Sits under subTopic, so it is an incoming command. Its handler sets a flag and forwards
         * the command but sends no acknowledgement.
         */
        private val bluetoothStopTopic: String
            get() = "${subTopic}/bluetooth/stop"

        // Placeholder replaced by the concrete device code in the topic template
        val bluetoothDeviceCode: String
            get() = "{bluetoothDeviceCode}"

        /**
         * lazy uses synchronized initialization by default, so the constructor, and with it the
         * EventBus registration, runs once on first access. Each further instance would register
         * another subscriber that handles every message again.
         */
        val shared by lazy { MQTTManager() }
    }

    init {
        // Registration is what routes the library's IncomingMessage and ConnectionStatus events to
        // the two @Subscribe methods below.
        EventBus.getDefault().register(this)
    }

    val isConnected: Boolean
        get() = _isConnected

    /**
     * Reads the broker address and device buttons at call time, so changes to either take effect
     * only on the next call.
     */
    fun startService() {
        val ip = GoBotCruzr.getPreferenceAsString(R.string.pref_mqttBrokerIP_key, R.string.pref_mqttBrokerIP_def)
        val willTopic = cruzrConnectTopic
        val willMessage = ConnectState.DISCONNECTED.value
        val clientId = Device.androidId
        val cleanSession = true
        // The broker publishes this will, "0" at QoS 1 and not retained, if the client drops
        // without a normal disconnect.
        val will = PaperCupPhone.Launcher.Will(willTopic, willMessage, 1, false)
        val keepAlive = 15
        val connectionTimeout = 15
        // Declared var because += on an array builds a new, longer array for each button topic
        // appended below.
        var subTopics = arrayOf(
                showTableTopic,
                deliverFoodTopic,
                cancelTopic,
                queryConnection,
                switchModeTopic,
                chargeTopic,
                wakeUpTopic,
                promoterTopic,
                patrollerTopic,
                bluetoothTopic,
                restartTopic,
                rebootTopic,
                runTasksTopic,
                bluetoothStopTopic)
        // Button topics are read only here, so a button added later gets no subscription until
        // startService runs again.
        for (button in DataHelper.bluetoothDeviceButtons) {
            subTopics += button.commandTopic
        }
        // One QoS entry per topic, all QoS 1. The two arrays are passed in parallel and must stay
        // the same length.
        val qos = IntArray(subTopics.size) { 1 }
        PaperCupPhoneAdapter.connect(
                GoBotCruzr.appContext,
                ip,
                clientId,
                true,
                cleanSession,
                keepAlive,
                connectionTimeout,
                null,
                will,
                subTopics,
                qos)
    }

    /**
     * Under the MQTT protocol, a clean disconnect does not fire the will, so DISCONNECTED is
     * published explicitly before disconnecting.
     */
    fun endService() {
        publishMessageToBroker(cruzrConnectTopic, ConnectState.DISCONNECTED.value)
        PaperCupPhoneAdapter.disconnect(GoBotCruzr.appContext)
    }

    fun publishMessageToBroker(topic: String, message: String) {
        // Publishing goes through the bus as a PublishMessage event at QoS 1 with retain off, and
        // the library's subscriber does the actual send.
        EventBus.getDefault().post(PaperCupPhone.Event.Topic.PublishMessage(topic, message, 1, false))
    }

    fun publishCurrentState(robotState: RobotState) {
        Device.currentRobotState = robotState
        publishMessageToBroker(stateTopic, robotState.value)
    }

    /**
     * With BACKGROUND mode, events posted from the main thread run on EventBus's single background
     * thread, and others run on the posting thread. The Thread.sleep calls below therefore hold up
     * other background deliveries for two seconds.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: PaperCupPhone.Event.IncomingMessage) {
        Logger.d("IncomingMessage - ${event.message}")
        // Topics are matched by string equality against freshly computed names. Anything that
        // matches no fixed topic falls to the else branch.
        when (event.topic) {
            showTableTopic -> {
                try {
                    // Shared pattern for the branches that follow. Gson returns null for an empty
                    // payload, so the null check quietly skips it. Malformed JSON throws
                    // JsonSyntaxException, which is logged and dropped. A valid message is
                    // acknowledged first and then reposted as an Event.
                    val response = Gson().fromJson<UsherLocationResponse>(event.message, object : TypeToken<UsherLocationResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.UsherHaveBeenUpdated(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            deliverFoodTopic -> {
                try {
                    val response = Gson().fromJson<DeliverFoodResponse>(event.message, object : TypeToken<DeliverFoodResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.FoodDeliverHaveBeenUpdated(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            cancelTopic -> {
                try {
                    val response = Gson().fromJson<ActionResponse>(event.message, object : TypeToken<ActionResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.CancelTask(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            // The message body is ignored here. The same status snapshot that
            // onConnectionStatusEvent sends on connect is republished, so the two lists should be
            // kept in step.
            queryConnection -> {
                publishMessageToBroker(cruzrConnectTopic, ConnectState.CONNECTED.value)
                // The empty-string default means the mode topic receives "" when no working mode
                // has been saved.
                val modeString = GoBotCruzr.getPreferenceAsString(R.string.pref_working_mode_key, "")
                publishMessageToBroker(modeTopic, modeString)
                publishCurrentState(Device.currentRobotState)
                publishMessageToBroker(batteryTopic, Device.currentBattery.toString())
                // The overheating and tripped topics are sent only when their flag is false, and
                // then only as OFF. A true flag publishes nothing from here.
                if (!Device.isOverHeat) {
                    publishMessageToBroker(bluetoothOverheatingTopic, BluetoothOnOff.OFF.value)
                }
                if (!Device.isTrip) {
                    publishMessageToBroker(bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
                }
            }
            switchModeTopic -> {
                try {
                    val response = Gson().fromJson<SwitchModeResponse>(event.message, object : TypeToken<SwitchModeResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.SwitchModeTask(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            chargeTopic -> {
                try {
                    // The payload is used only for its actionId, and the forwarded event always
                    // carries true.
                    val response = Gson().fromJson<CommonResponse>(event.message, object : TypeToken<CommonResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.ChargeTask(true))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            wakeUpTopic -> {
                try {
                    val response = Gson().fromJson<ActionResponse>(event.message, object : TypeToken<ActionResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.WakeUpTask(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            promoterTopic -> {
                try {
                    val response = Gson().fromJson<PromotionResponse>(event.message, object : TypeToken<PromotionResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.PromotionTask(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            patrollerTopic -> {
                try {
                    val response = Gson().fromJson<PatrollerResponse>(event.message, object : TypeToken<PatrollerResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.PatrollerTask(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            bluetoothTopic -> {
                try {
                    val response = Gson().fromJson<BluetoothResponse>(event.message, object : TypeToken<BluetoothResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        // Only the mode number is forwarded; the rest of BluetoothResponse stays
                        // here.
                        EventBus.getDefault().post(Event.BluetoothSwitchTask(response.mode))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            restartTopic -> {
                try {
                    val response = Gson().fromJson<CommonResponse>(event.message, object : TypeToken<CommonResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        // DISCONNECTED is announced before the app restarts. The 2-second sleep
                        // leaves time for the queued publishes to go out before
                        // GoBotCruzr.restart().
                        publishMessageToBroker(cruzrConnectTopic, ConnectState.DISCONNECTED.value)
                        Thread.sleep(2000)
                        GoBotCruzr.restart()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            rebootTopic -> {
                try {
                    val response = Gson().fromJson<CommonResponse>(event.message, object : TypeToken<CommonResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        // Unlike restart, this branch publishes no DISCONNECTED state before
                        // GoBotCruzr.reboot().
                        Thread.sleep(2000)
                        GoBotCruzr.reboot()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            runTasksTopic -> {
                try {
                    val response = Gson().fromJson<ManualTaskResponse>(event.message, object : TypeToken<ManualTaskResponse>() {}.type)
                    if (response != null) {
                        publishMessageToBroker(receivedTopic, response.actionId)
                        EventBus.getDefault().post(Event.ManualTask(response))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            bluetoothStopTopic -> {
                try {
                    val response = Gson().fromJson<BluetoothStopResponse>(event.message, object : TypeToken<BluetoothStopResponse>() {}.type)
                    if (response != null) {
                        // Device.isTrip is updated before the event is posted, so later snapshots
                        // reflect the stop flag. The event goes to BluetoothService's own StopTask
                        // type rather than to this class's Event.
                        Device.isTrip = response.isStop
                        EventBus.getDefault().post(BluetoothService.Event.StopTask(response.isStop))
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.e(e, "Incoming invalid message: ${event.message}")
                }
            }
            else -> {
                // Scans the buttons for one whose commandTopic matches. On a match, button.isOn is
                // cleared to null before parsing, so it stays null even when the payload is
                // invalid. break stops at the first matching button.
                for (button in DataHelper.bluetoothDeviceButtons) {
                    if (event.topic == button.commandTopic) {
                        try {
                            button.isOn = null
                            val response = Gson().fromJson<BluetoothCommandResponse>(event.message, object : TypeToken<BluetoothCommandResponse>() {}.type)
                            if (response != null) {
                                publishMessageToBroker(receivedTopic, response.actionId)
                                EventBus.getDefault().post(Event.BluetoothCommandTask(response.command))
                            }
                        } catch (e: JsonSyntaxException) {
                            Logger.e(e, "Incoming invalid message: ${event.message}")
                        }
                        break
                    }
                }
                Logger.w("Not Yet Supported\n${event.message}")
            }
        }
    }

    /**
     * Fires whenever the library reports a link change. It stores the flag, relays it as
     * Event.ConnectionStatus, and on connect publishes the same snapshot as the queryConnection
     * branch.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionStatusEvent(event: PaperCupPhone.Event.ConnectionStatus) {
        _isConnected = event.isConnected
        EventBus.getDefault().post(Event.ConnectionStatus(_isConnected))
        if (event.isConnected) {
            // CONNECTED ("2") replaces any earlier will or DISCONNECTED value on
            // cruzrConnectTopic.
            publishMessageToBroker(cruzrConnectTopic, ConnectState.CONNECTED.value)
            val modeString = GoBotCruzr.getPreferenceAsString(R.string.pref_working_mode_key, "")
            publishMessageToBroker(modeTopic, modeString)
            publishCurrentState(Device.currentRobotState)
            publishMessageToBroker(batteryTopic, Device.currentBattery.toString())
            if (!Device.isOverHeat) {
                publishMessageToBroker(bluetoothOverheatingTopic, BluetoothOnOff.OFF.value)
            }
            if (!Device.isTrip) {
                publishMessageToBroker(bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
            }
        }
    }
}

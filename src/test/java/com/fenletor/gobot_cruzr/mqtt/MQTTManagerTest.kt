package com.fenletor.gobot_cruzr.mqtt

import android.app.AlarmManager
import android.content.Context
import com.fenletor.gobot_cruzr.AppTest
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Through the MQTT broker on 127.0.0.1, as the dispatcher talks to the robot. */
@RunWith(RobolectricTestRunner::class)
class MQTTManagerTest : AppTest() {

    private val dispatcher = MqttClient("tcp://127.0.0.1:1883", "dispatcher-test", MemoryPersistence())
    /**
     * Stores topic-suffix and payload pairs, so dt/cruzr/<id>/battery with payload 0 becomes
     * ("battery", "0"). A copy-on-write list is used because the Paho callback thread appends
     * while the test thread reads.
     */
    private val heard = CopyOnWriteArrayList<Pair<String, String>>()
    val events = CopyOnWriteArrayList<MQTTManager.Event>()
    /**
     * Filled from SubscriberExceptionEvent, so a test can assert that no EventBus subscriber
     * threw.
     */
    val failures = CopyOnWriteArrayList<Throwable>()

    @Subscribe
    fun onEvent(event: MQTTManager.Event) {
        events += event
    }

    @Subscribe
    fun onFailure(event: SubscriberExceptionEvent) {
        failures += event.throwable
    }

    @Before
    fun connect() {
        GoBotCruzr.setPreferenceAsString(R.string.pref_working_mode_key, "usher")
        dispatcher.connect()
        dispatcher.subscribe("dt/cruzr/$DEVICE_ID/#") { topic, message -> heard += topic.removePrefix("dt/cruzr/$DEVICE_ID/") to String(message.payload) }
        EventBus.getDefault().register(this)
        MQTTManager.shared.startService()
        // Waits for at least one status message, so every test starts after the robot has
        // announced itself.
        idleUntil { heard.isNotEmpty() }
    }

    @After
    fun disconnect() {
        EventBus.getDefault().unregister(this)
        MQTTManager.shared.endService()
        dispatcher.disconnect()
    }

    /**
     * QoS 1 and not retained, so the broker keeps no copy of the command for later subscribers.
     */
    private fun send(command: String, message: String) = dispatcher.publish("cmd/cruzr/$DEVICE_ID/$command", message.toByteArray(), 1, false)

    /**
     * The six status topics in the exact order and with the exact values the robot publishes in
     * usher mode in this setup.
     */
    private fun expected() = listOf("connected" to "2", "mode" to "usher", "state" to "2", "battery" to "0",
        "bluetooth/overheating" to "0", "bluetooth/tripped" to "0")

    @Test
    fun onConnectAndOnQueryTheRobotPublishesItsStatus() {
        idleUntil { heard.size >= 6 }
        assertEquals(expected(), heard.toList())
        assertTrue(MQTTManager.shared.isConnected)

        heard.clear()
        // A "?" on the $CONNECTED topic is a query, and the robot answers it with the same six
        // messages.
        dispatcher.publish("\$CONNECTED/$DEVICE_ID", "?".toByteArray(), 1, false)
        idleUntil { heard.size >= 6 }
        assertEquals(expected(), heard.toList())
    }

    @Test
    fun commandsAreAcknowledgedAndPostedAsEvents() {
        send("switch-mode", """{"actionId": "S1", "mode": "walker"}""")
        send("deliver-food", """{"actionId": "D1", "tableNo": "3", "foods": [], "actions": []}""")
        send("start-promotion", """{"actionId": "P1", "promotionTask": {}}""")
        send("start-patrol", """{"actionId": "R1", "patrolRoutes": []}""")
        send("start-tasks", """{"actionId": "T1", "isLooping": false, "tasks": []}""")
        // ConnectionStatus events are left out because connecting posts them too; the remaining
        // five must match the five commands.
        idleUntil { events.count { it !is MQTTManager.Event.ConnectionStatus } == 5 }
        idleUntil { heard.count { it.first == "received" } == 5 }
        // Each command is acknowledged on the received topic with its actionId, in the order the
        // commands were sent.
        assertEquals(listOf("S1", "D1", "P1", "R1", "T1"), heard.filter { it.first == "received" }.map { it.second })
        assertEquals("walker", events.filterIsInstance<MQTTManager.Event.SwitchModeTask>().single().switchModeResponse.mode)
    }

    @Test
    fun malformedCommandsAreDroppedAsInvalid() {
        // Broken JSON and a JSON array where an object is expected. Neither may be acknowledged or
        // cause a subscriber exception, while the valid switch-mode sent after them still is
        // acknowledged.
        send("show-table", "{not json")
        send("cancel", "[1]")
        send("switch-mode", """{"actionId": "S1", "mode": "walker"}""")
        idleUntil { heard.any { it.first == "received" } }
        assertEquals(listOf("S1"), heard.filter { it.first == "received" }.map { it.second })
        assertEquals(emptyList<Throwable>(), failures.toList())
    }

    @Test
    fun restartAppRestartsAndRebootDeviceReboots() {
        // The restart path must exit with code 0 and leave an alarm scheduled, which is what
        // brings the app back.
        exitGuarded {
            send("restart-app", """{"actionId": "A1"}""")
            idleUntil { exited != null }
        }
        assertEquals(0, exited)
        assertNotNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm)

        // The reboot is checked through the shadow PowerManager's reboot count. Both actions are
        // still acknowledged, A1 before A2.
        send("reboot-device", """{"actionId": "A2"}""")
        idleUntil { shadowOf(app.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).timesRebooted == 1 }
        idleUntil { heard.filter { it.first == "received" }.map { it.second } == listOf("A1", "A2") }
    }
}

// Stand-in for the app's MQTT client library (com.kevincheng.papercupphone), which no registry
// serves: it hands the link on to the Eclipse Paho client and turns it into EventBus events.
package com.kevincheng.papercupphone

import android.content.Context
import java.util.Properties
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object PaperCupPhoneAdapter {
    @Volatile
    private var client: MqttAsyncClient? = null

    init {
        EventBus.getDefault().register(this)
    }

    @JvmStatic
    fun connect(
        context: Context,
        brokerIp: String,
        clientId: String,
        automaticReconnect: Boolean,
        cleanSession: Boolean,
        keepAlive: Int,
        connectionTimeout: Int,
        sslProperties: Properties?,
        will: PaperCupPhone.Launcher.Will?,
        topics: Array<String>,
        qos: IntArray
    ) {
        disconnect(context)
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = automaticReconnect
            isCleanSession = cleanSession
            keepAliveInterval = keepAlive
            this.connectionTimeout = connectionTimeout
            will?.let { setWill(it.topic, it.message.toByteArray(), it.qos, it.retained) }
        }
        val newClient = MqttAsyncClient("tcp://$brokerIp:1883", clientId, MemoryPersistence())
        newClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                // A link that a later connect or a disconnect replaced while it was set up ends here,
                // off Paho's callback thread, which may not disconnect.
                if (client !== newClient) return Thread { stop(newClient) }.start()
                if (topics.isNotEmpty()) newClient.subscribe(topics, qos)
                EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(true))
            }

            override fun connectionLost(cause: Throwable?) {
                if (client === newClient) EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                if (client === newClient) EventBus.getDefault().post(PaperCupPhone.Event.IncomingMessage(topic, String(message.payload)))
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        client = newClient
        newClient.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {}

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                if (client === newClient) EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
            }
        })
    }

    @JvmStatic
    fun disconnect(context: Context) {
        val old = client ?: return
        client = null
        stop(old)
        EventBus.getDefault().post(PaperCupPhone.Event.ConnectionStatus(false))
    }

    private fun stop(old: MqttAsyncClient) {
        try {
            old.disconnectForcibly(0, 1000)
        } catch (e: MqttException) {
            // Not connected (yet): closing is enough.
        }
        try {
            old.close(true)
        } catch (e: MqttException) {
            // Still connecting: connectComplete stops it once it is up.
        }
    }

    @Subscribe
    fun onPublishMessage(event: PaperCupPhone.Event.Topic.PublishMessage) {
        val current = client ?: return
        if (!current.isConnected) return
        try {
            current.publish(event.topic, event.message.toByteArray(), event.qos, event.retained)
        } catch (e: MqttException) {
            // The link went down meanwhile; the message is dropped, as when not connected.
        }
    }
}

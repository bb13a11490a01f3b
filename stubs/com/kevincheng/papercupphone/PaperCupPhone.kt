// Stand-in for the app's MQTT client library (com.kevincheng.papercupphone), which no registry
// serves: its events, carried on EventBus.
package com.kevincheng.papercupphone

class PaperCupPhone {
    class Launcher {
        data class Will(val topic: String, val message: String, val qos: Int, val retained: Boolean)
    }

    sealed class Event {
        data class ConnectionStatus(val isConnected: Boolean) : Event()
        data class IncomingMessage(val topic: String, val message: String) : Event()
        class Topic {
            data class PublishMessage(val topic: String, val message: String, val qos: Int, val retained: Boolean)
        }
    }
}

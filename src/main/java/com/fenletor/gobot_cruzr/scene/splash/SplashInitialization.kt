package com.fenletor.gobot_cruzr.scene.splash

import android.os.SystemClock
import android.widget.TextView
import com.fenletor.gobot_cruzr.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

suspend fun SplashActivity.runInitialization(scope: CoroutineScope) {
    val timeStart = SystemClock.elapsedRealtime()

    // Each send suspends until the collector takes it, so no status message is buffered.
    val progress = Channel<String>(Channel.RENDEZVOUS)

    with(scope) {
        setRetryElementsVisible(false)
        // Show each progress message as it arrives
        launch {
            for (status in progress) {
                findViewById<TextView>(R.id.textView_loading_status).text = status
            }
        }

        val error = async { initialization(progress) }.await()
        // Closing ends the collector's for loop, so its coroutine finishes.
        progress.close()

        // initialization returns null on success, otherwise the error to show.
        if (error != null) {
            initializationFailed(error)
        } else {
            initializationSucceeded(timeStart)
        }
    }
}

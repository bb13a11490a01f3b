/*
 * Runs the splash start-up checks in order and reports the outcome to the activity.
 * runInitialization starts a coroutine that shows each progress message in the loading TextView.
 * It then awaits SplashInitialization, closes the channel so that the display loop ends, and calls
 * the failure or success handler. SplashInitialization sends a message before each step and stops
 * at the first step that fails, returning that step's error. A null result means every step
 * passed.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.os.SystemClock
import android.widget.TextView
import com.orhanobut.logger.Logger
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.net.SocketException

suspend fun SplashActivity.runInitialization(scope: CoroutineScope) {
    val timeStart = SystemClock.elapsedRealtime()

    // Rendezvous channel: each send suspends until the display loop takes the message, so messages
    // appear one at a time and in order.
    val progress = Channel<String>(Channel.RENDEZVOUS)

    with(scope) {
        setRetryElementsVisible(false)
        // Show each progress message as it arrives
        launch {
            for (status in progress) {
                findViewById<TextView>(R.id.textView_loading_status).text = status
            }
        }

        val error = async { SplashInitialization(this@runInitialization, progress)() }.await()
        // The channel is closed only after the await, so the last message still gets through
        // before the for loop above ends.
        progress.close()

        if (error != null) {
            initializationFailed(error)
        } else {
            initializationSucceeded(timeStart)
        }
    }
}

internal class SplashInitialization(
    private val activity: SplashActivity,
    private val progresses: Channel<String>) {

    /**
     * Returns null on success or the first error met. Any check that yields a non-null error ends
     * the run at once.
     */
    suspend operator fun invoke(): GoBotCruzr.Error? {
        try {
            progresses.send(activity.getString(R.string.initialization_progress_checkingPermissions))
            activity.checkingRequiredPermissions()?.let { return@invoke it }

            // Network-dependent steps are skipped in offline mode
            if (!activity.isOffline) {
                progresses.send(activity.getString(R.string.initialization_progress_checkingNetworkConnectivity))
                if (!activity.checkingNetworkConnectivity())
                    return@invoke GoBotCruzr.Error.NoActiveNetwork

                progresses.send(activity.getString(R.string.initialization_progress_checkingDeviceRegistration))
                val info = activity.fetchDeviceInformation() ?: return@invoke GoBotCruzr.Error.UnregisteredDevice
                // A registered device whose product field differs from this app's app_name string
                // is rejected.
                if (info.device.product != activity.getString(R.string.app_name))
                    return@invoke GoBotCruzr.Error.ProductMismatch

                progresses.send(activity.getString(R.string.initialization_progress_checkingForUpdates))
                activity.checkingForUpdates(info, progresses)?.let { return@invoke it }

                progresses.send(activity.getString(R.string.initialization_progress_uploadLocations))
                // A null result from the upload is treated as a failure.
                activity.sendLocationsToServer() ?: return@invoke GoBotCruzr.Error.UploadLocationsFailed

                progresses.send(activity.getString(R.string.initialization_progress_checkingModeTask))
                if (!activity.checkingModeTask(info.device))
                    return@invoke GoBotCruzr.Error.NoModeList

                progresses.send(activity.getString(R.string.initialization_progress_checkingPromotionTask))
                if (!activity.checkingPromotionTask(info.device))
                    return@invoke GoBotCruzr.Error.NoPlayList

                progresses.send(activity.getString(R.string.initialization_progress_checkingVideosForUpdates))
                activity.downloadVideos(info, progresses)?.let { return@invoke it }

                progresses.send(activity.getString(R.string.initialization_progress_checkingRobotFacesForUpdates))
                activity.downloadRobotFaces(info, progresses)?.let { return@invoke it }
            }

            // This step is reached after all checks pass, or straight after the permission check
            // when offline.
            progresses.send(activity.getString(R.string.initialization_progress_initialize))
            activity.initializeComponents()

            return null
        }
        catch (e: Exception) {
            // Exceptions from any step become errors instead of propagating. Socket failures map
            // to ConnectionIssues and everything else maps to Unexpected, and both are logged with
            // the exception.
            return when (e) {
                is SocketException -> {
                    Logger.e(e, "ConnectionIssues")
                    GoBotCruzr.Error.ConnectionIssues(e)
                }
                else -> {
                    Logger.e(e, "Unexpected")
                    GoBotCruzr.Error.Unexpected(e)
                }
            }
        }
    }
}

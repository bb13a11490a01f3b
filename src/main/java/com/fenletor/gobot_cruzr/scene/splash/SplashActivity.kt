/*
 * Runs the app's splash-screen startup: it checks permissions and connectivity, loads this
 * device's settings from the web service, then brings the update APK, promotion video and
 * robot-face files on disk into line with those settings. Each check or download is a suspend
 * method that moves to Dispatchers.IO and returns an error or null. Errors go to
 * initializationFailed, which shows the retry views and stores the error. Success goes to
 * initializationSucceeded, which waits out a minimum display time and opens the screen for the
 * saved working mode. initialize keeps at most one initialization job running in the activity's
 * MainScope, and onDestroy cancels that scope.
 */
package com.fenletor.gobot_cruzr.scene.splash

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.orhanobut.logger.Logger
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.DeviceInfo
import com.fenletor.gobot_cruzr.model.DeviceInformation
import com.fenletor.gobot_cruzr.model.LocationResponse
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.WorkingMode
import com.fenletor.gobot_cruzr.other.writeToDisk
import com.fenletor.gobot_cruzr.scene.usher.UsherActivity
import com.fenletor.gobot_cruzr.service.BluetoothService
import com.fenletor.gobot_cruzr.sound.SoundPlayer
import com.fenletor.gobot_cruzr.webservice.WebService
import com.fenletor.gobot_cruzr.scene.splash.checkingModeTask as checkMode
import com.fenletor.gobot_cruzr.scene.splash.checkingPromotionTask as checkPromotion
import com.fenletor.gobot_cruzr.scene.splash.sendLocationsToServer as sendLocations
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    internal val clickCountHandler = Handler()

    internal var clickCount = 0

    private var initializeJob: Job? = null

    /**
     * Set only by initializationFailed; the error-logo click listener reads it to show the
     * exception's stack trace.
     */
    var error: GoBotCruzr.Error? = null

    /**
     * True only when offline mode is enabled and the saved working mode is WALKER;
     * initializeComponents then skips starting MQTT.
     */
    internal var isOffline: Boolean = false

    /**
     * Shortest time in milliseconds the splash stays on screen before initializationSucceeded
     * moves on.
     */
    private val minimumStayMilliseconds: Long = 3_000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        findViewById<TextView>(R.id.textView_version_name).apply {
            text = getString(R.string.versionNameFormat, "1.0.0-beta7")
        }

        // The retry listener gets a weak reference so it does not keep a finished activity
        // reachable.
        val weakReference = WeakReference(this@SplashActivity)

        findViewById<Button>(R.id.button_retry_splash)
            .setOnClickListener(RetryClickListener(weakReference))

        findViewById<ImageView>(R.id.imageView_logo_splash)
            .setOnClickListener(ClickCountListener(this))

        findViewById<ImageView>(R.id.imageView_error_logo_splash).setOnClickListener {
            // Nothing is shown when no error has been stored or the stored error has no exception.
            error?.exception?.let {
                AlertDialog.Builder(this).apply {
                    val errorWriter = StringWriter()
                    it.printStackTrace(PrintWriter(errorWriter))
                    setMessage(errorWriter.toString())
                }.create().show()
            }
        }

        SoundPlayer.shared.destroy()

        val isOfflineModePreference =
            GoBotCruzr.getPreferenceAsBoolean(
                R.string.pref_offline_mode_key,
                R.bool.pref_offline_mode_def
            )

        val workingModePreference =
            GoBotCruzr.getPreferenceAsString(R.string.pref_working_mode_key, "")

        // Offline mode counts only together with the walker mode; with any other mode the web
        // service is rebuilt and contacted as usual.
        isOffline = isOfflineModePreference && workingModePreference == WorkingMode.WALKER.value

        if (!isOffline) {
            WebService.get().rebuild()
        }

        initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message on this handler.
        clickCountHandler.removeCallbacksAndMessages(null)
        // Cancels the MainScope, which also stops any initialization job still running and its
        // withContext blocks.
        cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array also passes, because all() is true for an empty array, so
        // initialization is started again.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            initialize()
        } else {
            // TODO: Better handle denied permissions
            // At least tell users which permissions should be granted.
            with(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                )
            ) {
                // The app's own details page in system settings is opened so the user can grant
                // the denied permissions by hand.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(this)
            }
        }
    }

    internal fun initialize() {
        // Retry clicks and permission results both call this, so the previous job is cancelled
        // first to keep two initializations from running side by side.
        initializeJob?.cancel()
        initializeJob = launch { runInitialization(this) }
    }

    internal fun setRetryElementsVisible(shouldVisible: Boolean) {
        // True shows the error logo, message and retry button and hides the progress bar and
        // status text; false does the opposite.
        val loadingViewVisible = if (shouldVisible) View.GONE else View.VISIBLE
        val errorViewVisible = if (shouldVisible) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.progressBar_initialActivity_main).visibility =
            loadingViewVisible
        findViewById<TextView>(R.id.textView_loading_status).visibility = loadingViewVisible

        findViewById<ImageView>(R.id.imageView_error_logo_splash).visibility = errorViewVisible
        findViewById<TextView>(R.id.textView_errorMessage_splash).visibility = errorViewVisible
        findViewById<Button>(R.id.button_retry_splash).visibility = errorViewVisible

        // Both texts are cleared on every toggle, so stale status or error text from an earlier
        // attempt is never shown.
        findViewById<TextView>(R.id.textView_loading_status).text = ""
        findViewById<TextView>(R.id.textView_errorMessage_splash).text = ""
    }

    // 打开APP需要申请权限
    internal suspend fun checkingRequiredPermissions(): GoBotCruzr.Error? = withContext(Dispatchers.IO) {
        // Below Android M the permission list stays empty and no check is made, so the method
        // returns null.
        var needToCheckPermission = false
        var permissions = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageInfo = GoBotCruzr.appContext.packageManager.getPackageInfo(
                GoBotCruzr.appContext.packageName,
                PackageManager.GET_PERMISSIONS
            )

            // Starts from every permission the manifest declares and removes those that cannot be
            // granted through the runtime dialog.
            permissions = packageInfo.requestedPermissions.toMutableList()
            permissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)
            permissions.remove(Manifest.permission.REQUEST_INSTALL_PACKAGES)

            // FOREGROUND_SERVICE is not checked before P.
            if (Manifest.permission.FOREGROUND_SERVICE in permissions
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P
            ) {
                permissions.remove(Manifest.permission.FOREGROUND_SERVICE)
            }

            needToCheckPermission =
                permissions.any {
                    ContextCompat.checkSelfPermission(
                        GoBotCruzr.appContext,
                        it
                    ) != PackageManager.PERMISSION_GRANTED
                }
        }

        if (needToCheckPermission) {
            // Only the permissions checked above: special ones such as SYSTEM_ALERT_WINDOW are
            // always reported denied here.
            ActivityCompat.requestPermissions(
                this@SplashActivity,
                permissions.toTypedArray(),
                1
            )
            // The caller is expected to stop here; the user's answer comes back through
            // onRequestPermissionsResult, which calls initialize again when everything is granted.
            GoBotCruzr.Error.PermissionsDenied
        } else {
            null
        }
    }

    /**
     * Reports only whether the system has an active network, not whether the server can be
     * reached.
     */
    internal suspend fun checkingNetworkConnectivity(): Boolean = withContext(Dispatchers.IO) {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork != null
        } else {
            connectivityManager.activeNetworkInfo != null
        }
    }

    // Fetch DeviceInformation
    internal suspend fun fetchDeviceInformation(): DeviceInformation? = withContext(Dispatchers.IO) {
        try {
            // The request is keyed by Device.androidId, so the server returns the settings for
            // this tablet.
            val deviceInformation = WebService.API.fetchDeviceInformation(Device.androidId)
            // Both helpers get the body before the status code is checked; each of them ignores a
            // null body.
            fetchingDeviceInfo(deviceInformation.body())
            fetchingAppLabel(deviceInformation.body())
            if (deviceInformation.code() == 200) {
                deviceInformation.body()
            } else {
                throw Exception("Error Code: ${deviceInformation.code()}, Error Message: ${deviceInformation.message()}, $deviceInformation")
            }
        } catch (e: Exception) {
            when (e) {
                is java.net.SocketException -> throw e

                else -> {
                    Logger.e(e, "Fetch Device Information")
                    throw e
                }
            }
        }
    }

    private fun fetchingDeviceInfo(deviceInfo: DeviceInformation?) {
        // A null response or a null device leaves DataHelper as it was.
        val device = deviceInfo?.device ?: return

        DataHelper.deviceName = device.name
        device.chargeLocation?.let {
            DataHelper.chargeLocation = it.name
        }

        // bluetooth command & status topic part
        for (button in device.bluetoothDeviceButtons) {
            // Each topic template has its bluetoothDeviceCode placeholder replaced with the
            // button's own deviceCode, which gives every button its own command and status topics.
            val commandTopic = MQTTManager.bluetoothCommandTopic.replace(
                MQTTManager.bluetoothDeviceCode,
                button.deviceCode
            )
            val statusTopic = MQTTManager.bluetoothStatusTopic.replace(
                MQTTManager.bluetoothDeviceCode,
                button.deviceCode
            )
            button.commandTopic = commandTopic
            button.statusTopic = statusTopic
            // Buttons are added to the shared DataHelper list; the list is not cleared here.
            DataHelper.bluetoothDeviceButtons.add(button)
        }
    }

    private fun fetchingAppLabel(deviceInfo: DeviceInformation?) {
        if (deviceInfo == null) return
        DataHelper.appLabels = deviceInfo.appLabel
    }

    // 当平板启动至app画面时，检查有无app更新
    internal suspend fun checkingForUpdates(
        information: DeviceInformation,
        updateProgress: Channel<String>
    ): GoBotCruzr.Error? =
        withContext(Dispatchers.IO) {
            val appVersion = information.appVersion
            // With no appVersion in the response, the let block is skipped and the method returns
            // null, meaning no update step is needed.
            appVersion?.let {
                try {
                    // An update is installed only when the server's version code is greater than
                    // the fixed constant 999907; otherwise the APK directory is cleared.
                    if (appVersion.code > 999907) {
                        updateProgress.send(
                            getString(
                                R.string.initialization_progress_downloadUpdates,
                                appVersion.name
                            )
                        )
                        // The file name is checked before any download so that a name such as ../x
                        // cannot write outside the APK directory.
                        if (!isWithinDirectory(GoBotCruzr.APKS_DIRECTORY, appVersion.file.name)) {
                            return@withContext GoBotCruzr.Error.FileWriteFailed
                        }
                        val responseBody = WebService.API.downloadFile(appVersion.filePath)
                        // A length that differs from the size the server reported ends the update
                        // as CorruptedFile, and the body is closed because it will not be read.
                        if (responseBody.contentLength() != appVersion.file.size) {
                            responseBody.close()
                            return@withContext GoBotCruzr.Error.CorruptedFile
                        }

                        updateProgress.send(
                            getString(
                                R.string.initialization_progress_writingUpdateFiles,
                                appVersion.name
                            )
                        )
                        // writeToDisk returning null is reported as FileWriteFailed.
                        val apk = responseBody.byteStream().writeToDisk(
                            directory = GoBotCruzr.APKS_DIRECTORY,
                            fileName = appVersion.file.name
                        )
                            ?: return@withContext GoBotCruzr.Error.FileWriteFailed
                        // The MIME type is worked out from the saved file's extension and compared
                        // with the type the server declared for the file.
                        val mime =
                            MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(
                                    apk.absolutePath
                                ))
                        if (mime != appVersion.file.mimetype) {
                            return@withContext GoBotCruzr.Error.CorruptedFile
                        }

                        updateProgress.send(
                            getString(
                                R.string.initialization_progress_installUpdates,
                                appVersion.name
                            )
                        )
                        GoBotCruzr.installUpdate(apk)
                        // After the installer has been started, VersionOutOfDate is returned so
                        // that initialization does not go on with the old version.
                        return@withContext GoBotCruzr.Error.VersionOutOfDate
                    }
                    GoBotCruzr.APKS_DIRECTORY.deleteRecursively()
                    null
                } catch (e: Exception) {
                    // SocketException is rethrown so the caller can handle a lost connection; any
                    // other exception becomes DownloadUpdatesFailed carrying the exception.
                    when (e) {
                        is java.net.SocketException -> throw e
                        else -> GoBotCruzr.Error.DownloadUpdatesFailed(e)
                    }
                }
            }
        }

    // 下载影片
    internal suspend fun downloadVideos(
        information: DeviceInformation,
        updateProgress: Channel<String>
    ): GoBotCruzr.Error? =
        withContext(Dispatchers.IO) {
            val usherPromotion = information.device.usherPromotion
            if (usherPromotion == null) {
                // With no promotion set for this device, any saved videos are deleted.
                GoBotCruzr.VIDEOS_DIRECTORY.deleteRecursively()
                null
            } else {
                try {
                    val videosDirectory = GoBotCruzr.VIDEOS_DIRECTORY
                    if (videosDirectory.exists().not()) {
                        videosDirectory.mkdirs()
                    }

                    // A file in the folder with the same name as the promotion file counts as
                    // current, so nothing is downloaded and the saved updatedAt preference is
                    // cleared.
                    if (videosDirectory.list()?.firstOrNull { it == usherPromotion.file.name } != null) {
                        GoBotCruzr.setPreferenceAsString(R.string.pref_video_updatedAt_key, "")
                        null
                    } else if (usherPromotion.updatedAt ==
                        GoBotCruzr.getPreferenceAsString(
                            R.string.pref_video_updatedAt_key,
                            ""
                        )
                    ) {
                        GoBotCruzr.setPreferenceAsString(R.string.pref_video_updatedAt_key, "")
                        null
                    } else {
                        if (!isWithinDirectory(videosDirectory, usherPromotion.file.name)) {
                            return@withContext GoBotCruzr.Error.DownloadVideosFailed()
                        }
                        updateProgress.send(
                            getString(
                                R.string.initialization_progress_downloadVideosUpdates,
                                usherPromotion.name
                            )
                        )
                        // The whole folder is emptied before the download, so an earlier video is
                        // gone even if this download fails.
                        videosDirectory.deleteRecursively()

                        // The result stays a failure unless the size check, the write and the MIME
                        // check all pass.
                        var result: GoBotCruzr.Error? = GoBotCruzr.Error.DownloadVideosFailed()
                        val responseBody =
                            WebService.API.downloadFile(usherPromotion.downloadPath)
                        if (responseBody.contentLength() != usherPromotion.file.size) {
                            responseBody.close()
                            return@withContext result
                        }

                        updateProgress.send(
                            getString(
                                R.string.initialization_progress_downloadVideos,
                                usherPromotion.name
                            )
                        )
                        val video = responseBody.byteStream().writeToDisk(
                            directory = videosDirectory,
                            fileName = usherPromotion.file.name
                        )
                        if (video != null && MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(video.absolutePath)
                            ) == usherPromotion.file.mimetype
                        ) {
                            result = null
                            // Only a fully checked video stores its updatedAt in preferences.
                            GoBotCruzr.setPreferenceAsString(
                                R.string.pref_video_updatedAt_key,
                                usherPromotion.updatedAt
                            )
                        }

                        result
                    }
                } catch (e: Exception) {
                    when (e) {
                        is java.net.SocketException -> throw e
                        else -> GoBotCruzr.Error.DownloadVideosFailed(e)
                    }
                }
            }
        }

    internal suspend fun downloadRobotFaces(
        information: DeviceInformation,
        updateProgress: Channel<String>
    ): GoBotCruzr.Error? =
        withContext(Dispatchers.IO) {
            val robotFaces = information.device.robotFaces
            // With no faces configured for this device, the else branch deletes the whole
            // robot-faces directory.
            if (robotFaces.isEmpty().not()) {

                try {
                    val faceFolders = GoBotCruzr.ROBOTFACES_DIRECTORY
                    if (faceFolders.exists().not()) {
                        faceFolders.mkdirs()
                    }

                    // Every face type and file name is checked before anything is deleted or
                    // downloaded; a single name that points outside its folder fails the whole
                    // step.
                    if (robotFaces.any {
                            !isWithinDirectory(faceFolders, it.type) ||
                                    !isWithinDirectory(
                                        GoBotCruzr.robotFaceDirectory(it.type),
                                        it.file.name
                                    )
                        }
                    ) {
                        return@withContext GoBotCruzr.Error.DownloadRobotFacesFailed()
                    }

                    // Starts as every folder on disk; each configured type is removed from it as
                    // it is handled, and whatever is left is deleted as no longer used.
                    val forDeleteFolder = faceFolders.list().toMutableList()
                    var result: GoBotCruzr.Error? = null
                    robotFaces.forEachIndexed { index, robotFace ->
                        val faceFolder = GoBotCruzr.robotFaceDirectory(robotFace.type)
                        // A face whose file is already in its type folder is kept and skipped
                        // without a download.
                        if (faceFolder.list()
                                ?.firstOrNull { it == robotFace.file.name } != null
                        ) {
                            forDeleteFolder.remove(robotFace.type)
                        } else {
                            updateProgress.send(
                                getString(
                                    R.string.initialization_progress_downloadRobotFacesUpdates,
                                    robotFace.type
                                )
                            )
                            // Only this type's folder is emptied before its download, so the other
                            // types' files stay.
                            GoBotCruzr.robotFaceDirectory(robotFace.type).deleteRecursively()
                            // Set to a failure first and cleared only when the size, the write and
                            // the MIME type all check out.
                            result = GoBotCruzr.Error.DownloadRobotFacesFailed()
                            val responseBody =
                                WebService.API.downloadFile(robotFace.downloadPath)
                            if (responseBody.contentLength() == robotFace.file.size) {
                                updateProgress.send(
                                    getString(
                                        R.string.initialization_progress_downloadRobotFaces,
                                        robotFace.type
                                    )
                                )
                                val face = responseBody.byteStream().writeToDisk(
                                    directory = GoBotCruzr.robotFaceDirectory(robotFace.type),
                                    fileName = robotFace.file.name
                                )
                                if (face != null && MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(
                                            MimeTypeMap.getFileExtensionFromUrl(face.absolutePath)
                                        ) == robotFace.file.mimetype
                                ) {
                                    result = null
                                }
                            } else {
                                responseBody.close()
                            }
                            forDeleteFolder.remove(robotFace.type)
                            // Returns at the last face, or at the first failed download; an early
                            // return also deletes the folders of later faces not yet handled,
                            // since they are still in forDeleteFolder. Example: configured A and B
                            // with folders A and C on disk, A present and B downloaded, so at B
                            // only C is deleted.
                            if (index == robotFaces.lastIndex || result != null) {
                                forDeleteFolder.forEach {
                                    GoBotCruzr.robotFaceDirectory(it).deleteRecursively()
                                }
                                return@withContext result
                            }
                        }

                        // Covers the case where the last face was already on disk and the download
                        // branch above did not run.
                        if (index == robotFaces.lastIndex) {
                            forDeleteFolder.forEach {
                                GoBotCruzr.robotFaceDirectory(it).deleteRecursively()
                            }
                        }
                    }
                    null
                } catch (e: Exception) {
                    when (e) {
                        is java.net.SocketException -> throw e
                        else -> GoBotCruzr.Error.DownloadRobotFacesFailed(e)
                    }
                }
            } else {
                GoBotCruzr.ROBOTFACES_DIRECTORY.deleteRecursively()
                null
            }
        }

    /**
     * Compares canonical paths so that .. parts and symbolic links are resolved first. Example:
     * base /x/apks with name a.apk gives /x/apks/a.apk and passes, while ../a.apk gives /x/a.apk
     * and fails.
     */
    private fun isWithinDirectory(directory: File, name: String): Boolean {
        val base = directory.canonicalFile
        val target = File(base, name).canonicalFile
        // The separator is added so that a sibling such as /x/apks2 does not pass as being inside
        // /x/apks.
        return target.path.startsWith(base.path + File.separator)
    }

    internal suspend fun sendLocationsToServer(): LocationResponse? = withContext(Dispatchers.IO) {
        // The imported top-level function is called by its alias so that it is not confused with
        // this method of the same name.
        sendLocations()
    }

    //拿取模式的资料
    internal suspend fun checkingModeTask(deviceInfo: DeviceInfo): Boolean = withContext(Dispatchers.IO) {
        return@withContext checkMode(deviceInfo)
    }

    //拿取推荐的资料
    internal suspend fun checkingPromotionTask(deviceInfo: DeviceInfo): Boolean = withContext(Dispatchers.IO) {
        return@withContext checkPromotion(deviceInfo)
    }

    internal suspend fun initializeComponents(): ComponentName? = withContext(Dispatchers.IO) {
        if (isOffline.not()) {
            // MQTT starts only when online, but the Bluetooth service below is started in both
            // modes.
            MQTTManager.shared.startService()
        }

        val serviceIntent = Intent(this@SplashActivity, BluetoothService::class.java)
        val bluetoothList = GoBotCruzr.getPreferenceAsString(R.string.pref_bluetooth_device_key, R.string.pref_bluetooth_device_def)
        // The saved Bluetooth device string from preferences is handed to the service under the
        // extra key BluetoothService.name.
        serviceIntent.putExtra(BluetoothService.name, bluetoothList)
        // startService returns null when no matching service can be found.
        return@withContext startService(serviceIntent)
    }

    //更新画面
    internal fun initializationFailed(error: GoBotCruzr.Error) {
        setRetryElementsVisible(true)
        findViewById<TextView>(R.id.textView_errorMessage_splash).text =
            getString(R.string.initialization_failed, error.code)
        this@SplashActivity.error = error
    }

    internal suspend fun initializationSucceeded(startTime: Long) {
        val elapsedTime = SystemClock.elapsedRealtime() - startTime

        var workingModePreference =
            GoBotCruzr.getPreferenceAsString(R.string.pref_working_mode_key, "")
        if (workingModePreference.isNullOrEmpty()) {
            // With no saved mode, the first entry of DataHelper.modes is used.
            workingModePreference = DataHelper.modes[0].value
        }

        Logger.d(
            "InitializationSucceeded: Mode: $workingModePreference, SystemClock: ${SystemClock.elapsedRealtime()}, " +
                    "elapsedTime: $elapsedTime - ${elapsedTime < minimumStayMilliseconds}, " +
                    "delay: ${minimumStayMilliseconds - elapsedTime}"
        )
        // Waits out the rest of the minimum stay. Example: an elapsed time of 1200 ms gives a
        // delay of 3000 − 1200 = 1800 ms, while 3500 ms gives no delay.
        if (elapsedTime < minimumStayMilliseconds) {
            delay(minimumStayMilliseconds - elapsedTime)
        }

        findViewById<TextView>(R.id.textView_loading_status).text =
            "Mode: $workingModePreference"

        // Only the usher mode opens a new screen; for any other mode the splash stays open showing
        // the mode name.
        when (workingModePreference) {
            WorkingMode.USHER.value -> {
                startActivity(Intent(this, UsherActivity::class.java))
                // finishAffinity closes the splash and the activities below it in the task, so
                // going back does not return to the splash.
                finishAffinity()
            }
            else -> {}
        }
    }
}

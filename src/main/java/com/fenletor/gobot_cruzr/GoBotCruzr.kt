/*
 * Sets up process-wide state when the app starts and exposes static helpers built on it. onCreate
 * stores the application context in a companion lateinit, then sets up logging to logcat and to a
 * CSV disk writer on a background thread, configures the image loader, installs this class as
 * crash handler, applies the saved locale and initializes the robot SDK. The companion members all
 * read that stored context: preference access keyed by string resources, download directory paths,
 * the permission check, update installation, restart and reboot. Any companion access before
 * onCreate assigns appContext throws, because the lateinit is still unset.
 */
package com.fenletor.gobot_cruzr

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.HandlerThread
import android.os.Process
import android.os.SystemClock
import android.preference.PreferenceManager
import android.webkit.MimeTypeMap
import androidx.annotation.BoolRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.jaredrummler.android.shell.Shell
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.ubtrobot.Robot
import com.fenletor.gobot_cruzr.logger.CustomCsvFormatStrategy
import com.fenletor.gobot_cruzr.logger.CustomDiskLogStrategy
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.RobotLocale
import com.fenletor.gobot_cruzr.other.setAlarm
import java.io.File

class GoBotCruzr : Application(), Thread.UncaughtExceptionHandler {
    /**
     * Captured when the object is constructed, before onCreate installs this instance as the
     * default. uncaughtException can therefore hand each crash on to whatever handler was
     * installed before.
     */
    private val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        @JvmStatic
        lateinit var appContext: Context

        // Lazy, so the preferences are only fetched on first use, which has to come after
        // appContext is set.
        private val sharedPreferences by lazy {
            PreferenceManager.getDefaultSharedPreferences(appContext)
        }

        @JvmStatic
        val launcherIntent: Intent?
            get() = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)

        @JvmStatic
        val requiredPermissions: Array<String>
            get() = appContext.packageManager.getPackageInfo(appContext.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions

        @JvmStatic
        val areRequiredPermissionsHaveBeenGranted: Boolean
            get() {
                // Below API 23 permissions are granted at install time, so the check simply
                // reports true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Permissions that are not granted through the runtime permission check
                    val permissions = requiredPermissions.toMutableList().apply {
                        remove(Manifest.permission.SYSTEM_ALERT_WINDOW)
                        remove(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                        // FOREGROUND_SERVICE is only a permission from API 28 on. On older devices
                        // checkSelfPermission would report it as denied and make the whole check
                        // false.
                        if (contains(Manifest.permission.FOREGROUND_SERVICE) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            remove(Manifest.permission.FOREGROUND_SERVICE)
                        }
                    }
                    // all() on an empty list is true, so an app that requests only the removed
                    // permissions counts as fully granted.
                    return permissions.map { permission ->
                        ContextCompat.checkSelfPermission(appContext, permission)
                    }.all { it == PackageManager.PERMISSION_GRANTED }
                } else {
                    return true
                }
            }

        @JvmStatic
        fun getPreferenceAsString(@StringRes resourceId: Int, @StringRes defaultResourceId: Int): String {
            // The key is the text of resourceId. A missing key reads as null and falls back to the
            // text of defaultResourceId.
            return sharedPreferences.getString(appContext.getString(resourceId), null) ?: appContext.getString(defaultResourceId)
        }

        @JvmStatic
        fun getPreferenceAsString(@StringRes resourceId: Int, defaultResource: String): String {
            return sharedPreferences.getString(appContext.getString(resourceId), null) ?: defaultResource
        }

        @JvmStatic
        fun getPreferenceAsBoolean(@StringRes resourceId: Int, @BoolRes defaultResourceId: Int): Boolean {
            // The default comes from a boolean resource, so the fallback value can be changed in
            // resources without code changes.
            return sharedPreferences.getBoolean(appContext.getString(resourceId), appContext.resources.getBoolean(defaultResourceId))
        }

        @JvmStatic
        fun setPreferenceAsString(@StringRes resourceId: Int, value: String) {
            sharedPreferences.edit().apply {
                putString(appContext.getString(resourceId), value)
                // apply() writes to disk asynchronously, but later reads in this process see the
                // new value at once.
                apply()
            }
        }

        @JvmStatic
        fun setPreferenceAsBoolean(@StringRes resourceId: Int, value: Boolean) {
            sharedPreferences.edit().apply {
                putBoolean(appContext.getString(resourceId), value)
                apply()
            }
        }

        // Each getter rebuilds its path on every call, for example
        // Download/<app_name>/<directory_apks>. Nothing here creates these directories.
        @JvmStatic
        val DOWNLOADS_DIRECTORY: File
            get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), appContext.getString(R.string.app_name))
        @JvmStatic
        val APKS_DIRECTORY: File
            get() = File(DOWNLOADS_DIRECTORY, appContext.getString(R.string.directory_apks))
        @JvmStatic
        val VIDEOS_DIRECTORY: File
            get() = File(DOWNLOADS_DIRECTORY, appContext.getString(R.string.directory_videos))
        @JvmStatic
        val ROBOTFACES_DIRECTORY: File
            get() = File(DOWNLOADS_DIRECTORY, appContext.getString(R.string.directory_robotFaces))

        // robotFaceDirectory(type) nests one more level, ROBOTFACES_DIRECTORY/type.
        @JvmStatic
        fun robotFaceDirectory(type: String) = File(ROBOTFACES_DIRECTORY, type)

        @JvmStatic
        fun installUpdate(apk: File) {
            // With root the APK is installed silently, and the app is then relaunched in the same
            // su call.
            if (Shell.SU.available()) {
                // Builds "am start -n package/Activity" from the launcher component. If there is
                // none, it falls back to monkey sending a single launcher event to the package.
                val activity = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.component?.flattenToString()?.let { "am start -n $it" }
                    ?: "monkey -p ${appContext.packageName} -c android.intent.category.LAUNCHER 1"
                // In pm install, -r replaces the existing app, -d allows a downgrade and -g grants
                // all runtime permissions.
                Shell.SU.run("pm install -rdg ${apk.absolutePath}", activity)
            } else {
                var launchUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    launchUri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.provider", apk)
                } else {
                    launchUri = Uri.fromFile(apk)
                }
                // For an .apk extension MimeTypeMap gives application/vnd.android.package-archive,
                // which routes the intent to the package installer.
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apk.absolutePath))
                appContext.startActivity(Intent(Intent.ACTION_VIEW, launchUri).apply {
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    setDataAndType(launchUri, mimeType)
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Lets the installer open the content URI produced by FileProvider.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
            }
        }

        @JvmStatic
        fun updateLocale() {
            // The stored preference holds a RobotLocale constant name. valueOf throws
            // IllegalArgumentException if the stored or default text matches no constant.
            val locale = RobotLocale.valueOf(getPreferenceAsString(R.string.pref_language_key, Device.defaultLocale.toString()))
            // Resources are only reconfigured when the locale actually changes, so repeated calls
            // are cheap.
            if (Device.currentLocale != locale) {
                Device.currentLocale = locale
                val configuration = appContext.resources.configuration
                configuration.locale = locale.wordLocale
                appContext.resources.updateConfiguration(configuration, appContext.resources.displayMetrics)
            }
        }

        @JvmStatic
        fun restart() {
            Logger.i("Restart Apps")
            // FLAG_ONE_SHOT makes the pending launch intent usable only once.
            val intent = PendingIntent.getActivity(appContext, 0, appContext.packageManager.getLaunchIntentForPackage(appContext.packageName), PendingIntent.FLAG_ONE_SHOT)
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // 300 ms from now on the elapsed-realtime clock, which is unaffected by wall-clock
            // changes. The WAKEUP type fires even if the device sleeps.
            val time: Long = SystemClock.elapsedRealtime() + 300
            alarmManager.setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, intent)
            // Ends the process right away. The alarm held by the system then starts the launcher
            // activity in a fresh process.
            System.exit(0)
        }

        @JvmStatic
        fun reboot() {
            (appContext.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).reboot(null)
        }
    }

    /**
     * Each error carries a short code, and the network and download variants can also carry the
     * causing exception. Unexpected (E1999) is the catch-all for exceptions that fit no specific
     * case.
     */
    sealed class Error(val code: String, val exception: Exception? = null) {
        object PermissionsDenied : Error("E1000")
        object NoActiveNetwork : Error("E1001A")
        class ConnectionIssues(exception: Exception) : Error("E1001B", exception)
        object UnregisteredDevice : Error("E1002")
        object ProductMismatch : Error("E1003")
        object VersionOutOfDate : Error("E1004")
        class DownloadUpdatesFailed(exception: Exception) : Error("E1005", exception)
        object FileWriteFailed : Error("E1006")
        object CorruptedFile : Error("E1007")
        object UploadLocationsFailed : Error("E1008")
        object NoModeList : Error("E1009")
        object NoPlayList : Error("E1010")
        class DownloadVideosFailed(exception: Exception? = null) : Error("E1011", exception)
        class DownloadRobotFacesFailed(exception: Exception? = null) : Error("E1012", exception)
        class Unexpected(exception: Exception) : Error("E1999", exception)
    }

    override fun onCreate() {
        super.onCreate()

        // Must come first, because every companion helper used below reads appContext.
        appContext = applicationContext

        configLogger()

        configImageLoader()

        // Installed after the logger is set up, so a crash during the later steps is still written
        // to logcat and disk.
        Thread.setDefaultUncaughtExceptionHandler(this)

        updateLocale()

        Robot.initialize(this)

        Logger.v("App has launched")
    }

    private fun configLogger() {
        Logger.addLogAdapter(AndroidLogAdapter())

        // Disk writes run on this background looper, so logging calls never block the caller's
        // thread.
        val handlerThread = HandlerThread("${packageName}.logger", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()

        val writeLogHandler = CustomDiskLogStrategy.WriteLogHandler(applicationContext, handlerThread.looper)
        val customDiskLogStrategy = CustomDiskLogStrategy(writeLogHandler)
        // Log lines flow from the CSV formatter to the disk strategy, which posts them to
        // writeLogHandler on the logger thread.
        val formatStrategy = CustomCsvFormatStrategy(customDiskLogStrategy)

        Logger.addLogAdapter(DiskLogAdapter(formatStrategy))
    }

    private fun configImageLoader() {
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. The fade-in lasts 200 ms.
        val options = DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).displayer(FadeInBitmapDisplayer(200))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build()

        val config = ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(5)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build()
        ImageLoader.getInstance().init(config)
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        // The crash is logged before delegating, because the delegated handler may end the
        // process.
        Logger.e(e, "CRASH LOG")
        uncaughtExceptionHandler?.uncaughtException(t, e)
    }
}

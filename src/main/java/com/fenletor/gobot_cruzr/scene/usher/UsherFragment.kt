/*
 * Runs a robot usher through a sequence of integer steps: it greets, guides to the GO location,
 * shows a sit-down card, may play a promotion, shows a farewell and navigates back. usherStep()
 * handles the current step and then increments it. The next call comes from a callback: the end of
 * the description animation, the end of speech in onDone, navigation done or failed through
 * stopEmotion, or video completion. Navigation progress and results go to MQTT topics. EventBus
 * events can cancel the task, which goes through CANCEL to RETURN, or pause and resume it on a
 * trip; the isStop and isCancel flags make the callbacks and UI helpers skip work.
 */
package com.fenletor.gobot_cruzr.scene.usher

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.orhanobut.logger.Logger
import com.ubtrobot.Robot
import com.ubtrobot.async.ProgressivePromise
import com.ubtrobot.context.GlobalContext
import com.ubtrobot.navigation.Location
import com.ubtrobot.navigation.Marker
import com.ubtrobot.navigation.NavigationException
import com.ubtrobot.navigation.NavigationManager
import com.ubtrobot.navigation.NavigationOption
import com.ubtrobot.navigation.NavigationProgress
import com.ubtrobot.navigation.Point
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.model.UsherLocationResponse
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.BluetoothOnOff
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.LocationStatus
import com.fenletor.gobot_cruzr.other.RobotAction
import com.fenletor.gobot_cruzr.other.RobotFaceType
import com.fenletor.gobot_cruzr.other.Utils
import com.fenletor.gobot_cruzr.scene.extension.DescriptionView
import com.fenletor.gobot_cruzr.service.BluetoothService
import com.fenletor.gobot_cruzr.sound.SoundPlayer

import kotlinx.android.synthetic.main.fragment_usher.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UsherFragment : Fragment(), DescriptionView.Listener, SoundPlayer.SoundProgressListener {

    /**
     * Used as the fade-in length of the message text and as the delay before the RETURN navigation
     * starts.
     */
    private val fadeDuration = 500L

    /**
     * Holds a Step value. step++ and step-- move to the Step whose value is one higher or lower,
     * so the flow depends on the order of those values.
     */
    private var step = Step.USHER.value
    /**
     * Lowercased destination of the last navigation started by usherStep. onDone reuses it to try
     * the same place again after the calculating message is spoken.
     */
    private var retryLocation: String = ""
    /**
     * RETURN navigates here. It comes from newInstance, from the response's RETURN action at
     * START, or from a cancel event; when it is null or empty, RETURN starts no navigation.
     */
    private var returnLocation: String? = ""

    /**
     * Published once, in onViewCreated.
     */
    private var robotState: MQTTManager.RobotState = MQTTManager.RobotState.WORKING

    private var videoPath = ""
    /**
     * True while a trip is active. onDone, onAnimationEnd, stopEmotion, navigateCanceled and video
     * completion then return early, so the flow stays frozen until the stop clears.
     */
    private var isStop = false

    /**
     * One-shot flag: the next call to startDescriptionAnimation, startEmotion, stopEmotion,
     * showMessage or playPromotion clears it and returns without doing anything.
     */
    private var isCancel = false
    /**
     * Lets destroy() run only once, whether onPause or onDestroyView reaches it first.
     */
    private var isDestroyed = false

    private var markerList: ArrayList<Marker> = arrayListOf()

    private val robot: GlobalContext = Robot.globalContext()
    private lateinit var navigationManager: NavigationManager
    /**
     * The navigation in progress, or null when there is none; each ending callback sets it back to
     * null.
     */
    private var navigationPromise: ProgressivePromise<Void, NavigationException, NavigationProgress>? = null

    /**
     * Assigned only in onViewCreated when step is START and DataHelper holds a response. The
     * USHER, FOLLOW and SIT branches read it, so it must be set before they run.
     */
    private lateinit var usherLocationResponse: UsherLocationResponse


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_usher, container, false)
    }

    /**
     * Gets the navigation service, copies the marker list and starts the looping WORKING face. At
     * START it loads the response, then it publishes the state and runs the first step.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navigationManager = robot.getSystemService(NavigationManager.SERVICE) as NavigationManager

        markerList = Device.markerList

        videoPath = DataHelper.getRobotFacePath(RobotFaceType.WORKING)
        view.videoView_usher.setVideoURI(Uri.parse(videoPath))
        view.videoView_usher.setMediaController(null)
        view.videoView_usher.visibility = View.VISIBLE
        view.videoView_usher.start()

        // At START, a RETURN action in the response replaces any returnLocation passed to
        // newInstance.
        if (step == Step.START.value) {
            DataHelper.usherLocationResponse?.let { usherLocationResponse = it }
            usherLocationResponse.actions.firstOrNull { it.action == RobotAction.RETURN.value }?.let { returnLocation = it.location }
        }

        MQTTManager.shared.publishCurrentState(robotState)

        usherStep()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()

        // Registration is paired with onPause, so cancel and stop events are handled only while
        // the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)

        // Teardown runs here only when the activity is finishing. Otherwise onDestroyView() does
        // it. As there, isCancel keeps the cancelled navigation from showing the retry message.
        if (activity!!.isFinishing) {
            isCancel = true
            destroy()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Unlike the onPause path, this one also stops playback, cancels the description animation and
     * suspends the VideoView, even when destroy() has already run.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        isCancel = true
        destroy()
        cancelTask()
        view!!.videoView_usher.suspend()
    }

    /**
     * Stops speech, cancels any navigation and clears DataHelper's shared usher data, so a later
     * usher screen does not reuse this response.
     */
    private fun destroy() {
        if (isDestroyed) return
        SoundPlayer.shared.stop()
        // Cancelling fires the promise's cancelled callback, which leads to navigateCanceled.
        if (navigationManager.isNavigating) navigationPromise?.cancel()
        DataHelper.usherLocationResponse = null
        DataHelper.changeUsherInit = null
        isDestroyed = true
    }

    /**
     * Called when the description animation ends; it moves to the next step. In CANCEL the flow
     * moves on in onDone instead.
     */
    override fun onAnimationEnd() {
        if (isStop) return
        if (step != Step.CANCEL.value) {
            usherStep()
        }
    }

    /**
     * Speech-progress callback, moved onto the UI thread. MESSAGE continues the flow. DETECTED
     * means the calculating message ended, so the face restarts and navigation to retryLocation is
     * tried again. CANCEL leads to RETURN. Any other id is ignored.
     */
    override fun onDone(id: String) {
        if (isStop) return

        activity!!.runOnUiThread {
            when (id) {
                Step.MESSAGE.toString() -> usherStep()
                LocationStatus.DETECTED.value -> {
                    startEmotion()
                    navigate(retryLocation)
                }
                Step.CANCEL.toString() -> {
                    // The CANCEL branch of usherStep returns before step++, so RETURN has to be
                    // set here.
                    step = Step.RETURN.value
                    usherStep()
                }
            }
        }
    }

    /**
     * The earlier promise is cancelled first. Its cancelled callback still runs navigateCanceled,
     * which shows the retry message unless step is CANCEL or the robot is stopped.
     */
    private fun navigate(location: String) {
        navigationPromise?.let {
            navigationPromise = null
            it.cancel()
        }

        var destination: Location? = null
        // Titles are compared without case. With no match, destination stays null, so no
        // navigation starts and no callback follows.
        val marker = markerList.firstOrNull { it.title!!.toLowerCase() == location.toLowerCase() }
        if (marker != null) {
            // Convert the marker position from map coordinates into navigation coordinates
            val x = (marker.position.x + Device.mapOriginX) * Device.mapScale * 100
            val y = -(marker.position.y - Device.mapOriginY) * Device.mapScale * 100

            // Example: x 2, mapOriginX -1, mapScale 0.05 gives (2 - 1) * 0.05 * 100 = 5; y 3,
            // mapOriginY 1 gives -(3 - 1) * 0.05 * 100 = -10.
            MQTTManager.shared.publishMessageToBroker(MQTTManager.messageReminderTopic, "Location: $location##x: $x##y: $y")
            destination = Location.Builder(Point(x, y)).setRotation(marker.rotation).setZ(marker.z).build()
        }
        destination?.let {
            // The speed preference is stored as a string; a value that is not a number throws
            // NumberFormatException from toFloat().
            val navigationOption = NavigationOption.Builder(it).setMaxSpeed(GoBotCruzr.getPreferenceAsString(R.string.pref_robot_speed_key, R.string.pref_robot_speed_def).toFloat()).build()
            navigationPromise = navigationManager.navigate(navigationOption)
                .progress {
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "x: ${it.location.position.x}##y: ${it.location.position.y}")
                }.cancelled {
                    navigationPromise = null
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "Navigate Canceled")
                    navigateCanceled()
                }.done {
                    navigationPromise = null
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "Navigate Done")
                    SoundPlayer.shared.stop()
                    stopEmotion()
                }.fail {
                    navigationPromise = null
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "Navigate Fail: ${it.message}")
                    // Setting COMPLETE first makes stopEmotion's usherStep go back to the main
                    // fragment.
                    step = Step.COMPLETE.value
                    stopEmotion()
                }
        }
    }

    /**
     * Shows the calculating message only when the robot is not stopped, the step is not CANCEL and
     * nothing is being spoken. Its DETECTED id makes onDone retry the navigation; if speech is
     * already playing, no retry is scheduled.
     */
    private fun navigateCanceled() {
        if (!isStop) {
            if (step != Step.CANCEL.value) {
                if (!SoundPlayer.shared.isSpeaking) showMessage(DataHelper.getLabel("apps.text.usher.calculating.msg"), DataHelper.getLabel("apps.text.usher.calculating.msg.speak"), LocationStatus.DETECTED.value, DataHelper.getLabel("apps.text.usher.calculating.bigtext"))
            }
        }
    }

    /**
     * Acts on the current step, then advances it. Most branches start something asynchronous, and
     * that callback calls back in to run the next step.
     */
    private fun usherStep() {
        Logger.d("Usher Step: ${Step.values().firstOrNull { it.value == step }} ( $step )")
        MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "Usher Step : ${ Step.values().firstOrNull { it.value == step }} ( $step )")

        // Every step resets the face video to loop; playPromotion later replaces this listener
        // with a non-looping one.
        view!!.videoView_usher.setOnPreparedListener {
            it.isLooping = true
        }

        if (step == Step.START.value) {
            startEmotion()
            val action = usherLocationResponse.actions.firstOrNull { it.action == RobotAction.READY.value }
            // Without a READY action, stopEmotion moves on to the next step at once.
            if (action != null) {
                retryLocation = action.location!!.toLowerCase()
                navigate(retryLocation)
            } else {
                stopEmotion()
            }
        } else if (step == Step.USHER.value) {

            var name = DataHelper.getLabel("apps.text.usher.customer")
            // Example: label "No. <#>" with ticketNumber "A12" gives "No. A12"; a label without
            // the marker, such as " welcome", gives "A12 welcome". An empty or null number uses
            // the no-ticket label.
            var vip = if (usherLocationResponse.ticketNumber.isNullOrEmpty()) DataHelper.getLabel("apps.text.usher.customer.no.ticket") else if (name.contains("<#>")) name.replace("<#>", usherLocationResponse.ticketNumber) else usherLocationResponse.ticketNumber + name
            name = DataHelper.getLabel("apps.text.usher.customer.speak")
            val vipSpeak = if (usherLocationResponse.ticketNumber.isNullOrEmpty()) DataHelper.getLabel("apps.text.usher.customer.no.ticket.speak") else if (name.contains("<#>")) name.replace("<#>", usherLocationResponse.ticketNumber) else usherLocationResponse.ticketNumber + name

            val msg = DataHelper.getLabel("apps.text.usher.following.msg")
            val info = if (msg.contains("<#>")) msg.replace("<#>", usherLocationResponse.displayTableNumber) else msg + usherLocationResponse.displayTableNumber
            val msgSpeak = DataHelper.getLabel("apps.text.usher.following.msg.speak")
            val infoSpeak = if (msgSpeak.contains("<#>")) msgSpeak.replace("<#>", usherLocationResponse.spokenTableNumber) else msgSpeak + usherLocationResponse.spokenTableNumber

            // Without a GO action no animation runs, so onAnimationEnd never fires. step is still
            // incremented below.
            if (usherLocationResponse.actions.firstOrNull { it.action == RobotAction.GO.value } != null) {
                startDescriptionAnimation(vip, info, vipSpeak, infoSpeak, R.drawable.ico_temi, 1000L, usherLocationResponse.tableNumber)
            }
        } else if (step == Step.FOLLOW.value) {
            startEmotion()
            val action = usherLocationResponse.actions.firstOrNull { it.action == RobotAction.GO.value }
            // Navigation done, through stopEmotion, moves the flow on to the next step.
            if (action != null) {
                retryLocation = action.location!!.toLowerCase()
                navigate(retryLocation)
            }
        } else if (step == Step.SIT.value) {

            var name = DataHelper.getLabel("apps.text.usher.customer")
            var vip = if(usherLocationResponse.ticketNumber.isNullOrEmpty()) DataHelper.getLabel("apps.text.usher.customer.no.ticket") else if (name.contains("<#>")) name.replace("<#>", usherLocationResponse.ticketNumber) else usherLocationResponse.ticketNumber + name
            name = DataHelper.getLabel("apps.text.usher.customer.speak")
            val vipSpeak = if(usherLocationResponse.ticketNumber.isNullOrEmpty()) DataHelper.getLabel("apps.text.usher.customer.no.ticket.speak") else if (name.contains("<#>")) name.replace("<#>", usherLocationResponse.ticketNumber) else usherLocationResponse.ticketNumber + name

            // The sit-down card uses a 3000 ms animation, against 1000 ms for the greeting.
            startDescriptionAnimation(vip, DataHelper.getLabel("apps.text.usher.sitdown.msg"), vipSpeak, DataHelper.getLabel("apps.text.usher.sitdown.msg.speak"), R.drawable.ico_table, 3000L)
        } else if (step == Step.PLAY_VIDEO.value) {
            // list() gives null when the directory cannot be read, and an empty folder has no
            // first file; either leaves an empty path. Otherwise the first listed file plays.
            videoPath = GoBotCruzr.VIDEOS_DIRECTORY.list()?.firstOrNull()?.let { GoBotCruzr.VIDEOS_DIRECTORY.absolutePath + "/" + it } ?: ""
            // With no video, the step is skipped by incrementing and recursing. The return stops
            // the shared step++ at the end from counting twice.
            if  (videoPath.isEmpty()) {
                step++
                usherStep()
                return
            } else {
                playPromotion()
            }
        } else if (step == Step.MESSAGE.value) {
            showMessage(DataHelper.getLabel("apps.text.usher.enjoythemeal.msg"), DataHelper.getLabel("apps.text.usher.enjoythemeal.msg.speak"), Step.MESSAGE.toString())
        } else if (step == Step.RETURN.value) {
            // Restores the working face, since playPromotion may have replaced videoPath.
            videoPath = DataHelper.getRobotFacePath(RobotFaceType.WORKING)
            startEmotion()

            val handler = Handler()
            handler.postDelayed({
                handler.removeCallbacks(null)

                // With no return location, nothing starts and the flow ends here.
                if (!returnLocation.isNullOrEmpty()) {
                    retryLocation = returnLocation!!.toLowerCase()
                    navigate(returnLocation!!.toLowerCase())
                }

            }, fadeDuration)
        } else if (step == Step.COMPLETE.value) {
            (activity as UsherActivity).navigateToFragment(UsherActivity.FragmentId.USHER_MAIN_FRAGMENT.id)
        } else if (step == Step.CANCEL.value) {
            showMessage(DataHelper.getLabel("apps.text.usher.cancel.msg"), DataHelper.getLabel("apps.text.usher.cancel.msg.speak"), Step.CANCEL.toString())
            // Returning here skips step++, so step stays CANCEL until onDone sets RETURN.
            return
        }
        // Prepares the next step; the callback started above, or a later event, runs it.
        step++

    }

    /**
     * Shows the title card and, 200 ms later, starts its animation and speaks both lines. The
     * animation's end, through onAnimationEnd, moves the flow on.
     */
    private fun startDescriptionAnimation(title: String, subTitle: String, titleSpeak: String, subTitleSpeak: String, image: Int, duration: Long = 1000, tableNumber: String = "") {
        if (isCancel) { isCancel = false; return }

        // Clears the previous card before the new text and image are set.
        view!!.viewGroup_usher_description.reset()
        view!!.viewGroup_usher_description.setDescriptionInfo(title, subTitle, image, duration)

        view!!.textView_usher_message.visibility = View.INVISIBLE
        view!!.textView_usher_message.alpha = 0f

        val handler = Handler()
        handler.postDelayed({
            handler.removeCallbacks(null)

            // The description appears 200 ms later, and a trip during that delay keeps it hidden,
            // as does leaving the screen (its view is gone).
            if (isStop || view == null) return@postDelayed
            view!!.viewGroup_usher_description.visibility = View.VISIBLE
            view!!.viewGroup_usher_description.startAnimation(this@UsherFragment)
            // Spoken without a listener, so onDone is not called; only the animation's end moves
            // the flow on.
            SoundPlayer.shared.speak(titleSpeak, 0, null)
            SoundPlayer.shared.speak(subTitleSpeak, 1, null)
        }, 200)
    }

    /**
     * Shows videoPath full screen and hides the card and message, for example while navigating or
     * while tripped.
     */
    private fun startEmotion() {
        if (isCancel) { isCancel = false; return }

        view!!.viewGroup_usher_description.visibility = View.INVISIBLE
        view!!.textView_usher_message.visibility = View.INVISIBLE
        view!!.textView_usher_message.alpha = 0f
        view!!.videoView_usher.setVideoURI(Uri.parse(videoPath))
        view!!.videoView_usher.visibility = View.VISIBLE
        view!!.videoView_usher.start()
    }

    /**
     * Hides and stops the face video, then runs the next step. Navigation done and failed continue
     * the flow through here.
     */
    private fun stopEmotion() {
        if (isCancel) { isCancel = false; return }
        if (isStop) return

        view!!.videoView_usher.visibility = View.INVISIBLE
        view!!.videoView_usher.stopPlayback()

        usherStep()
    }

    /**
     * Speaks with this fragment as listener, so onDone gets utteranceId. bigText marks the part of
     * msg drawn at the larger size; the text fades in from the alpha 0 set by the other views.
     */
    private fun showMessage(msg: String, msgSpeak: String, utteranceId: String, bigText: String = "") {
        if (isCancel) { isCancel = false; return }

        view!!.viewGroup_usher_description.visibility = View.INVISIBLE
        view!!.videoView_usher.visibility = View.INVISIBLE

        view?.textView_usher_message?.let { tv ->
            SoundPlayer.shared.speak(msgSpeak, 0, utteranceId, this)
            tv.text = Utils.setFontSizeForPart(msg, bigText, tv.resources.getDimensionPixelSize(R.dimen.usher_message_bigText_textSize))
            tv.visibility = View.VISIBLE

            val animator = tv.animate()
            animator?.let {
                it.alpha(1f)
                it.duration = fadeDuration
                it.start()
                it.setListener(null)
            }
        }
    }

    /**
     * Plays the chosen promotion once. When it ends, it hides the video and runs the next step
     * unless the robot is stopped or cancelling.
     */
    private fun playPromotion() {
        if (isCancel) { isCancel = false; return }

        view!!.viewGroup_usher_description.visibility = View.INVISIBLE
        view!!.textView_usher_message.visibility = View.INVISIBLE
        view!!.textView_usher_message.alpha = 0f

        view!!.videoView_usher.setOnPreparedListener {
            it.isLooping = false
        }
        view!!.videoView_usher.setVideoURI(Uri.parse(videoPath))
        view!!.videoView_usher.visibility = View.VISIBLE
        view!!.videoView_usher.start()
        view!!.videoView_usher.setOnCompletionListener {
            it.stop()

            view!!.videoView_usher.visibility = View.INVISIBLE
            if (!isStop && step != Step.CANCEL.value) {
                usherStep()
            }
        }
    }

    /**
     * Delivered on a background thread, so the work moves to the UI thread. It acts only when the
     * event has a RETURN action whose location matches a marker.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTManager.Event.CancelTask) {
        activity!!.runOnUiThread {
            val action = event.actionResponse.actions.firstOrNull { it.action == RobotAction.RETURN.value }
            if (action != null) {
                val marker = markerList.firstOrNull { it.title!!.toLowerCase() == action.location!!.toLowerCase() }
                if (marker == null) {
                    Logger.i("No ${action.location} Location")
                    MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "No ${action.location} Location")
                } else {
                    SoundPlayer.shared.stop()

                    // step becomes CANCEL before the navigation is cancelled, so navigateCanceled
                    // skips the retry message.
                    step = Step.CANCEL.value
                    if (navigationManager.isNavigating) navigationPromise?.cancel()
                    cancelTask()

                    // The event's return location replaces the one set earlier.
                    returnLocation = action.location
                    MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.CANCELING)
                    usherStep()
                }
            } else {
                Logger.i("No Return Location")
                MQTTManager.shared.publishMessageToBroker(MQTTManager.messageTopic, "No Return Location")
            }
        }
    }

    /**
     * A trip sets isStop. The robot speaks the trip message, cancels navigation, publishes ON and
     * loops the TRIPPED face. Clearing it restores the WORKING face, publishes OFF and runs
     * stopEmotion, which calls usherStep.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()

            isStop = event.isStop

            if (event.isStop) {
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), 0, null)

                if (navigationManager.isNavigating) {
                    navigationPromise?.cancel()
                }

                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.ON.value)

                view!!.videoView_usher.stopPlayback()
                view!!.viewGroup_usher_description.cancelAnimation()

                view?.videoView_usher?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(mediaPlayer: MediaPlayer) {
                        mediaPlayer.isLooping = true
                    }
                })
                videoPath = DataHelper.getRobotFacePath(RobotFaceType.TRIPPED)
                startEmotion()
            } else {
                videoPath = DataHelper.getRobotFacePath(RobotFaceType.WORKING)

                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.OFF.value)

                // step already points one past the step running when the trip began. Example:
                // during FOLLOW navigation it holds FOLLOW + 1, and step-- makes stopEmotion run
                // FOLLOW again, which restarts that navigation.
                step--
                stopEmotion()
            }

        }
    }

    /**
     * Stops the video and any description animation; both are called on the current view.
     */
    private fun cancelTask() {
        view!!.videoView_usher.stopPlayback()
        view!!.viewGroup_usher_description.cancelAnimation()
    }

    companion object {

        @JvmStatic
        fun newInstance(step: Int, returnLocation: String? = "", robotState: MQTTManager.RobotState? = MQTTManager.RobotState.WORKING) =
            UsherFragment().apply {
                this.step = step

                returnLocation?.let { this.returnLocation = it }
                robotState?.let {this.robotState = robotState }
            }
    }
}

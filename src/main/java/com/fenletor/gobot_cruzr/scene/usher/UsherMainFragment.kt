/*
 * Runs the idle screen, which alternates a description panel with an eye video, speaks the welcome
 * title and subtitle, and reacts to trip stop events. The loop works like this: onViewCreated
 * schedules the first description animation, onAnimationEnd hands over to startEmotion to play the
 * video, and the video's completion listener starts the description again with no delay. A
 * StopTask event from the EventBus sets isStop, which breaks that loop and plays the tripped face
 * on repeat. A later event with isStop false restores the ready face, and the loop resumes. Events
 * arrive only between onResume and onPause, and isCancel makes the next animation or video start
 * do nothing once the view is torn down.
 */
package com.fenletor.gobot_cruzr.scene.usher

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.mqtt.MQTTManager
import com.fenletor.gobot_cruzr.other.BluetoothOnOff
import com.fenletor.gobot_cruzr.other.DataHelper
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.RobotFaceType
import com.fenletor.gobot_cruzr.scene.extension.DescriptionView
import com.fenletor.gobot_cruzr.service.BluetoothService
import com.fenletor.gobot_cruzr.sound.SoundPlayer

import kotlinx.android.synthetic.main.fragment_main_usher.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UsherMainFragment : Fragment(), DescriptionView.Listener {

    // Delay
    private val firstDelay = 200L

    /**
     * Face video that startEmotion reloads on each play. onMessageEvent swaps it between the ready
     * and tripped faces.
     */
    private var videoPath = String()

    /**
     * Looked up once, when the fragment is built. The plain labels are shown on screen and the
     * speak variants go to SoundPlayer.
     */
    var title = DataHelper.getLabel("apps.text.usher.welcome.titleA")
    var subTitle = DataHelper.getLabel("apps.text.usher.welcome.subtitleA")
    var titleSpeak =  DataHelper.getLabel("apps.text.usher.welcome.titleA.speak")
    var subTitleSpeak = DataHelper.getLabel("apps.text.usher.welcome.subtitleA.speak")

    /**
     * Set once by destroy. It also stops the delayed welcome speech from starting.
     */
    private var isDestroyed = false
    /**
     * True while a trip stop is in force; both startEmotion and the delayed animation check it to
     * break the loop.
     */
    private var isStop = false
    var isAnimationShowing = false
    /**
     * The next call to startDescriptionAnimation or startEmotion clears this flag and does nothing
     * instead.
     */
    var isCancel = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_main_usher, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        videoPath = DataHelper.getRobotFacePath(RobotFaceType.READY)
        requireView().videoView_usher_main_eye_emotion.setVideoURI(Uri.parse(videoPath))
        requireView().videoView_usher_main_eye_emotion.setMediaController(null)
        requireView().viewGroup_usher_main_description.setDescriptionInfo(title, subTitle, R.drawable.ico_restaurant)
        startDescriptionAnimation(firstDelay)
        // Only when off the charger does this publish the READY state and an empty reminder, and
        // only then can low energy send the robot to charge.
        if (!Device.isCharging) {
            MQTTManager.shared.publishCurrentState(MQTTManager.RobotState.READY)
            MQTTManager.shared.publishMessageToBroker(MQTTManager.messageReminderTopic, "")
            if (Device.isLowEnergy) {
                (activity as UsherActivity).goToCharge(Device.isCharging)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // With low energy the welcome speech is skipped.
        if (!Device.isLowEnergy) {
            val handler = Handler()
            // Waits 700 ms (200 + 500), so speech begins after the description animation is posted
            // at 200 ms. A screen torn down by then says nothing.
            handler.postDelayed({
                handler.removeCallbacks(null)
                if (!SoundPlayer.shared.isSpeaking && !isDestroyed) {
                    SoundPlayer.shared.speak(titleSpeak, 0, null)
                    SoundPlayer.shared.speak(subTitleSpeak, 1, null)
                }
            }, firstDelay + 500L)
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration here is paired with unregister in onPause, so stop events reach only a
        // resumed fragment. EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()

        EventBus.getDefault().unregister(this)
        // When the activity is finishing, speech stops at pause rather than waiting for
        // onDestroyView.
        if (activity!!.isFinishing) {
            destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Set before the teardown, so an animation or video start triggered afterwards is
        // swallowed.
        isCancel = true
        destroy()
        requireView().viewGroup_usher_main_description.cancelAnimation()
        requireView().videoView_usher_main_eye_emotion.stopPlayback()
        requireView().videoView_usher_main_eye_emotion.suspend()
    }

    /**
     * Safe to call from both onPause and onDestroyView, because the second call returns at once.
     */
    private fun destroy() {
        if (isDestroyed) {
            return
        }
        SoundPlayer.shared.stop()
        isDestroyed = true
    }

    /**
     * Called by DescriptionView when its animation finishes. It hands over to the eye video unless
     * a trip stop is active.
     */
    override fun onAnimationEnd() {
        if (isStop) {
            return
        }
        startEmotion()
    }

    /**
     * The first call waits 200 ms. Later calls come from the video's completion with 0 ms, so the
     * description follows the video at once.
     */
    private fun startDescriptionAnimation(delay: Long) {
        if (isCancel) {
            isCancel = false
        }
        else {
            val handler = Handler()
            handler.postDelayed({
                handler.removeCallbacks(null)
                // A trip that arrives during the delay cancels this animation, as does leaving the
                // screen (its view is gone).
                if (isStop || view == null) {
                    return@postDelayed
                }
                requireView().viewGroup_usher_main_description.setDescriptionInfo(title, subTitle, R.drawable.ico_restaurant)
                // The video is hidden and stopped before the panel is shown, so only one of the
                // two is visible.
                requireView().videoView_usher_main_eye_emotion.visibility = View.INVISIBLE
                requireView().videoView_usher_main_eye_emotion.stopPlayback()
                requireView().viewGroup_usher_main_description.visibility = View.VISIBLE
                requireView().viewGroup_usher_main_description.startAnimation(this@UsherMainFragment)
                isAnimationShowing = true
            }, delay)
        }
    }

    private fun startEmotion() {
        if (isCancel) {
            isCancel = false
        }
        else {
            // The video is reloaded from videoPath each time, so a face swapped in by
            // onMessageEvent takes effect here.
            requireView().viewGroup_usher_main_description.visibility = View.INVISIBLE
            isAnimationShowing = false
            requireView().videoView_usher_main_eye_emotion.setVideoURI(Uri.parse(videoPath))
            requireView().videoView_usher_main_eye_emotion.visibility = View.VISIBLE
            requireView().videoView_usher_main_eye_emotion.start()

            // While stopped, no reset and no new completion listener are installed, so the tripped
            // face plays by itself.
            if (isStop) {
                return
            }
            requireView().viewGroup_usher_main_description.reset()
            requireView().videoView_usher_main_eye_emotion.setOnCompletionListener { mediaPlayer ->
                mediaPlayer.stop()
                // This closes the loop: video end, then description, then onAnimationEnd, then
                // video again.
                startDescriptionAnimation(0)
            }
        }
    }

    /**
     * Delivered on a background thread, so all view and sound work is moved to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: BluetoothService.Event.StopTask) {
        activity!!.runOnUiThread {
            SoundPlayer.shared.stop()
            isStop = event.isStop
            if (event.isStop) {
                SoundPlayer.shared.speak(DataHelper.getLabel("apps.text.trip.msg"), 0, null)
                videoPath = DataHelper.getRobotFacePath(RobotFaceType.TRIPPED)
                // With looping on, the tripped face repeats and never reaches completion, so the
                // description stays away until a resume event.
                requireView().videoView_usher_main_eye_emotion.setOnPreparedListener { mediaPlayer -> mediaPlayer.isLooping = true }
                requireView().viewGroup_usher_main_description.cancelAnimation()
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.ON.value)
            }
            else {
                videoPath = DataHelper.getRobotFacePath(RobotFaceType.READY)
                requireView().videoView_usher_main_eye_emotion.setOnPreparedListener { mediaPlayer -> mediaPlayer.isLooping = false }
                MQTTManager.shared.publishMessageToBroker(MQTTManager.bluetoothTrippedTopic, BluetoothOnOff.OFF.value)
            }
            // The video restarts with the face just chosen. After a resume, its completion brings
            // back the description loop.
            startEmotion()
        }
    }
}

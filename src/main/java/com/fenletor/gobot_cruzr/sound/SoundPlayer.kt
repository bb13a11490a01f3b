/*
 * Wraps one Android TextToSpeech engine behind a shared instance. startPlayer creates the engine
 * once, applies the language and pitch preferences when it initialises, and then reports through
 * SoundListener. After that, speak, stop and isSpeaking act on that engine. destroy releases it,
 * and a later startPlayer builds a new one.
 */
package com.fenletor.gobot_cruzr.sound

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.orhanobut.logger.Logger
import com.fenletor.gobot_cruzr.GoBotCruzr
import com.fenletor.gobot_cruzr.R
import com.fenletor.gobot_cruzr.other.Device
import com.fenletor.gobot_cruzr.other.RobotLocale
import java.lang.ref.WeakReference

class SoundPlayer {

    interface SoundListener { fun onFinish() }
    interface SoundProgressListener{ fun onDone(id : String) }

    /**
     * Null before startPlayer and after destroy, and every call quietly does nothing while it is
     * null.
     */
    var textToSpeech: TextToSpeech? = null

    companion object {
        val shared by lazy { SoundPlayer() }
    }

    /**
     * If the engine reports ERROR on init, the listener is never called. If an engine already
     * exists, the listener is called at once.
     */
    fun startPlayer(listener: SoundListener) {
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(GoBotCruzr.appContext, TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.ERROR) {
                    textToSpeech?.let {
                        // The stored language name must match a RobotLocale constant, or valueOf
                        // throws.
                        it.language = RobotLocale.valueOf(
                                GoBotCruzr.getPreferenceAsString(R.string.pref_language_key, Device.defaultLocale.toString())
                        ).soundLocale
                        // The pitch preference is stored as a string, so a non-numeric value makes
                        // toFloat throw.
                        it.setPitch(GoBotCruzr.getPreferenceAsString(R.string.pref_robot_pitch_key,R.string.pref_robot_pitch_def).toFloat())
                    }
                    listener.onFinish()
                }
            })
        } else {
            listener.onFinish()
        }
    }

    fun destroy() {
        textToSpeech?.apply {
            this.stop()
            this.shutdown()
        }
        // Clearing the field lets startPlayer build a fresh engine next time.
        textToSpeech = null
    }

    fun speak(text: String,
              queueMode: Int,
              utteranceId : String?,
              listener: SoundProgressListener? = null,
              params : Bundle? = null) {
        textToSpeech?.let {
            it.speak(text, queueMode, params, utteranceId)
            // The progress listener is replaced on every call, so only the latest caller's
            // listener hears about earlier queued utterances too.
            it.setOnUtteranceProgressListener(object : UtteranceProgressListener(){
                override fun onStart(utteranceId: String?) {
                }
                override fun onDone(utteranceId: String?) {
                    listener?.let { progressListener ->
                        val weakListener = WeakReference(progressListener)
                        // A completion with no utterance id is not forwarded.
                        utteranceId?.also { id ->
                            weakListener.get()?.onDone(id)
                        }
                    }
                }
                override fun onError(utteranceId: String?) { Logger.e("TextToSpeech error $utteranceId") }
            })
        }
    }

    fun stop() {
        textToSpeech?.run {
            stop()
        }
    }

    val isSpeaking : Boolean get() = textToSpeech?.isSpeaking ?: false
}

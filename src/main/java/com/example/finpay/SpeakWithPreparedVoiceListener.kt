/*
 * Turns text-to-speech progress for one utterance into a single method-channel reply. Only events
 * whose id equals utteranceId are acted on. Each one is posted to the activity's main handler, and
 * then the shared completed flag and the result go to the finish helpers.
 */
package com.example.finpay

import android.speech.tts.UtteranceProgressListener
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class SpeakWithPreparedVoiceListener(
    private val utteranceId: String?,
    private val activity: MainActivity,
    private val completed: Ref.BooleanRef,
    private val result: MethodChannel.Result
) : UtteranceProgressListener() {
    override fun onStart(startedUtteranceId: String?) {
        // No-op. Completion is resolved when the utterance finishes.
    }

    override fun onDone(finishedUtteranceId: String?) {
        // Kotlin's == is null-safe, so a null utteranceId matches events that also carry a null
        // id.
        if (finishedUtteranceId == utteranceId) {
            // TTS callbacks arrive off the main thread, while the Flutter result is answered on
            // the main thread.
            activity.mainHandler.post {
                speakWithPreparedVoiceFinishSuccess(completed, result, true)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(failedUtteranceId: String?) {
        if (failedUtteranceId == utteranceId) {
            activity.mainHandler.post {
                speakWithPreparedVoiceFinishError(
                    completed,
                    result,
                    "tts_failed",
                    "Could not play Payyer voice prompt."
                )
            }
        }
    }

    /**
     * This overload ignores errorCode and reports the same tts_failed error as the deprecated one.
     */
    override fun onError(failedUtteranceId: String?, errorCode: Int) {
        if (failedUtteranceId == utteranceId) {
            activity.mainHandler.post {
                speakWithPreparedVoiceFinishError(
                    completed,
                    result,
                    "tts_failed",
                    "Could not play Payyer voice prompt."
                )
            }
        }
    }
}

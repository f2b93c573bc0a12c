// Stand-ins for the phone's microphone and audio output (device parts that Robolectric's own
// shadows don't run through): the recorder writes what it recorded to its output file when it
// stops, and the audio track accepts and keeps the samples written to it, so that it can play them.
package device

import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaRecorder

/** An MPEG-4 file of silence as long as the recording, at the encoder's bit rate. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val seconds = (System.nanoTime() - startedAt) / 1e9
        // The media bytes are all zero, where a real recorder writes encoded audio.
        val media = ByteArray((audioEncodingBitRate / 8 * seconds).toInt())
        val fileType = "ftypmp42".toByteArray()
        File(outputPath).writeBytes(
            ByteBuffer.allocate(16 + 8 + media.size)
                .putInt(16).put(fileType).putInt(0)
                .putInt(8 + media.size).put("mdat".toByteArray()).put(media)
                .array()
        )
    }
}

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    companion object {
        /** The samples of the last sound written to an audio track. */
        var lastSamples: ShortArray? = null
    }

    @Implementation
    protected fun native_write_short(samples: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        lastSamples = samples.copyOfRange(offset, offset + size)
        return size
    }
}

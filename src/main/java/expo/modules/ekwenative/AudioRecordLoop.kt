/*
 * Runs a blocking capture loop for as long as the module's recording flag stays set. It reads PCM
 * samples from the module's AudioRecord into one reused buffer, sends each filled chunk to the
 * native side, and writes the amplitude that the native side reports back onto the module.
 */
package expo.modules.ekwenative

import android.media.AudioRecord
import android.util.Log

/** Reads PCM from AudioRecord, feeds C++, and caches amplitude. */
internal class AudioRecordLoop(
    private val bufferSize: Int,
    private val module: EkweNativeModule
) : () -> Unit {
    override fun invoke() {
        try {
            // The short array holds half of bufferSize, so a bufferSize of 4096 gives 2048 samples
            // per read.
            val buffer = ShortArray(bufferSize / 2)
            Log.d("EkweAudio", "AudioRecord thread: starting loop")
            var frameCount = 0
            while (module.isAudioRecording) {
                // A null AudioRecord turns into -1, which matches neither branch, so the loop
                // keeps polling until the recording flag clears.
                val read = module.audioRecord?.read(buffer, 0, buffer.size) ?: -1
                when {
                    read > 0 -> {
                        frameCount++
                        if (frameCount == 1) {
                            Log.d("EkweAudio", "AudioRecord thread: first frame read=$read")
                        }
                        EkweNativeModule.nativeFeedPcm(buffer, read)
                        module.currentAmplitude = EkweNativeModule.nativeGetAmplitude()
                    }
                    read == AudioRecord.ERROR_INVALID_OPERATION -> {
                        Log.w("EkweAudio", "AudioRecord thread: ERROR_INVALID_OPERATION, breaking")
                        break
                    }
                }
            }
            Log.d("EkweAudio", "AudioRecord thread: exiting loop, processed $frameCount frames")
        } catch (e: Exception) {
            Log.e("EkweAudio", "AudioRecord thread crashed: ${e.message}", e)
            module.currentAmplitude = 0f
        }
    }
}

/*
 * Exposes an Expo module to JavaScript that records microphone audio, copies or transcodes audio
 * from content URIs, writes and deletes files, and reports the UI theme and CPU ABI. Heavy audio
 * work goes through JNI functions declared in the companion, and native code calls back through
 * the static instance to emit onOpusPacket and onVadSilence events. A recording session follows a
 * fixed order: nativeInitCapture, audio focus request, AudioRecord creation and start, effect
 * attachment, and finally a background thread built from AudioRecordLoop. performStop undoes all
 * of these under the module's lock, and it is reached from JS, from audio-focus loss, from native
 * silence callbacks and on destroy. Both content-URI copies stop at the byte cap from
 * sanitizeMaxAudioBytes.
 */
package expo.modules.ekwenative

import android.content.Context
import android.database.Cursor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap

import com.facebook.react.bridge.ReactContext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.concurrent.thread

/**
 * One module instance owns the recording session state below. The companion's static callbacks
 * reach it only through the instance field.
 */
class EkweNativeModule : Module() {

    /**
     * Holds the JNI entry points and static helpers. The library loads in init when the companion
     * is first initialized, before any external function here can be called.
     */
    companion object {
        /**
         * 25 * 1024 * 1024 = 26,214,400 bytes. This cap is used whenever a caller passes zero or a
         * negative limit.
         */
        private const val DEFAULT_MAX_AUDIO_BYTES = 25L * 1024 * 1024

        init {
            System.loadLibrary("ekwe_native_jni")
        }

        /**
         * Returns a four-slot array that callers unpack by position: [0] Boolean success, [1]
         * String error, [2] Int durationMs, [3] FloatArray waveform. The casts at the call sites
         * throw ClassCastException if the layout differs.
         */
        @JvmStatic
        external fun transcodeToOpusWithWaveformJNI(inputPath: String, outputPath: String, maxAudioBytes: Long): Array<Any>

        /**
         * Takes the whole source already read into memory and returns the same four-slot layout as
         * the file-based variant.
         */
        @JvmStatic
        external fun transcodeFromMemoryJNI(memoryBytes: ByteArray, outputPath: String, maxAudioBytes: Long): Array<Any>

        @JvmStatic
        external fun encodePcmToOpusJNI(pcmData: ShortArray, sampleRate: Int, channels: Int, outputPath: String): Array<Any>

        /**
         * startAudioRecording calls this with channels fixed at 1 and passes its enableOpus flag
         * as isLive. After this succeeds, every later failure path there calls nativeStopCapture
         * to pair with it.
         */
        @JvmStatic
        external fun nativeInitCapture(outputPath: String, sampleRate: Int, channels: Int, isLive: Boolean): Boolean

        @JvmStatic
        external fun nativeFeedPcm(pcmData: ShortArray, numSamples: Int): Boolean

        @JvmStatic
        external fun nativeStopCapture(): Boolean

        /**
         * stopAudioRecording reads this only after performStop has called nativeStopCapture.
         */
        @JvmStatic
        external fun nativeGetLastWaveform(): FloatArray

        @JvmStatic
        external fun nativeGetAmplitude(): Float

        /**
         * Receives the raw pointer from the React JavaScript context holder; see
         * installJsiBindings.
         */
        @JvmStatic
        external fun nativeInstallJsi(jsContextPointer: Long)

        /**
         * Set in OnCreate. The static emit functions use safe calls on it, so while it is null
         * their events and stops are silently dropped.
         */
        var instance: EkweNativeModule? = null

        /**
         * NO_WRAP Base64 keeps the encoded packet on one line with no inserted newlines before it
         * crosses to JS.
         */
        @JvmStatic
        fun emitOpusPacketFromNative(packetData: ByteArray, rms: Float) {
            instance?.sendEvent("onOpusPacket", mapOf(
                "packet" to Base64.encodeToString(packetData, Base64.NO_WRAP),
                "rms" to rms
            ))
        }

        /**
         * Stops first, then sends the event, so JS sees onVadSilence only after recording
         * resources have been released. If this runs on the recording thread itself, performStop
         * skips interrupting and joining that thread.
         */
        @JvmStatic
        fun emitVadSilenceFromNative() {
            instance?.performStop()
            instance?.sendEvent("onVadSilence", emptyMap<String, Any>())
        }

        fun resolvePath(path: String): String {
            return if (path.startsWith("file://")) path.substring(7) else path
        }

        /**
         * Example: 0 or -5 gives 26,214,400, while 1000 stays 1000.
         */
        fun sanitizeMaxAudioBytes(requested: Long): Long {
            return if (requested > 0L) requested else DEFAULT_MAX_AUDIO_BYTES
        }

        /**
         * Returns null when the query returns no cursor, the SIZE column is missing, the cursor is
         * empty, the size is null, or the query throws. Callers treat null as an unknown size and
         * rely on counting bytes while streaming.
         */
        private fun queryContentSize(context: Context, uri: Uri): Long? {
            return try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor: Cursor ->
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // The column index is checked before moveToFirst so that getLong is never
                    // called with -1.
                    if (sizeIndex >= 0 && cursor.moveToFirst() && !cursor.isNull(sizeIndex)) {
                        cursor.getLong(sizeIndex)
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                Log.w("EkweNative", "queryContentSize failed", e)
                null
            }
        }
    }

    @Volatile internal var audioRecord: AudioRecord? = null
    /**
     * Set to true only after startRecording, and cleared first in performStop. It blocks a second
     * start and decides whether the focus listener reacts.
     */
    @Volatile internal var isAudioRecording = false
    /**
     * getRecordingAmplitude returns this value as a Double; this class only reads it.
     */
    @Volatile internal var currentAmplitude = 0f

    /**
     * Thread running AudioRecordLoop. performStop interrupts it and waits up to 500 ms for it
     * before releasing the AudioRecord.
     */
    @Volatile private var recordingThread: Thread? = null
    /**
     * The three effect handles are kept so that releaseEffectsInternal can free them. A new attach
     * always releases the old ones first.
     */
    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var gainControl: AutomaticGainControl? = null
    /**
     * Wall-clock start time used for duration. Example: a start at 1,000,000 ms and a stop at
     * 1,004,250 ms report 4250.
     */
    @Volatile private var recordingStartedAt = 0L
    /**
     * Makes requestAudioFocus and abandonAudioFocus idempotent. It turns true only when focus is
     * actually granted.
     */
    @Volatile private var isAudioFocusHeld = false
    /**
     * Kept only on API 26+, because abandonAudioFocusRequest needs the same request object that
     * was granted.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Any focus change other than AUDIOFOCUS_GAIN during recording stops it, whether a loss, a
     * transient loss or a duck. The posted callback then makes JS receive onVadSilence as if
     * silence had ended the recording, and that callback runs performStop a second time.
     */
    private val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN && isAudioRecording) {
            Log.w("EkweAudio", "Audio focus lost ($focusChange), stopping recording")
            performStop()
            Handler(Looper.getMainLooper()).post { emitVadSilenceFromNative() }
        }
    }

    override fun definition() = ModuleDefinition {
        Name("EkweNative")

        // Registers this module for native callbacks, then installs JSI. The install is skipped if
        // no ReactContext or JS context holder is available.
        OnCreate {
            instance = this@EkweNativeModule
            this@EkweNativeModule.installJsiBindings()
        }

        // Stops any session and releases effects before the instance is cleared. Repeating the
        // release is harmless because each handle is nulled after release.
        OnDestroy {
            this@EkweNativeModule.performStop()
            this@EkweNativeModule.releaseEffectsInternal()
            ClearInstance()()
        }

        // These names must match the strings passed to sendEvent in the companion callbacks.
        Events("onOpusPacket", "onVadSilence")

        // Acts only when the current activity is a ShareActivity; otherwise it returns without
        // doing anything.
        AsyncFunction("dismissEcho") {
            val activity = appContext.currentActivity
            if (activity is ShareActivity) {
                activity.dismissNativeLoader()
                activity.finish()
            }
        }

        // Masks the night bits of uiMode. Only UI_MODE_NIGHT_YES gives "dark"; an undefined night
        // mode or a missing context gives "light".
        Function("getSystemTheme") {
            val context = appContext.reactContext ?: return@Function "light"
            val isDarkMode = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            if (isDarkMode) "dark" else "light"
        }

        // Uses the first entry of SUPPORTED_ABIS, then the deprecated CPU_ABI, and finally
        // "unknown".
        Function("getDeviceAbi") {
            Build.SUPPORTED_ABIS.firstOrNull() ?: Build.CPU_ABI ?: "unknown"
        }

        // Unlike dismissEcho, this leaves the activity running.
        AsyncFunction("dismissNativeLoader") {
            val activity = appContext.currentActivity
            if (activity is ShareActivity) {
                activity.dismissNativeLoader()
                Log.d("EkweNative", "Native loader dismissed by RN")
            }
        }

        // Returns the result of File.delete for an existing path and false for a missing one. Any
        // thrown error is rethrown with a "deleteFile failed" prefix.
        AsyncFunction("deleteFile") { filePath: String ->
            try {
                val file = File(EkweNativeModule.resolvePath(filePath))
                if (file.exists()) {
                    file.delete()
                } else {
                    false
                }
            } catch (e: Exception) {
                throw Exception("deleteFile failed: ${e.message}")
            }
        }

        // Decodes Base64 and writes into filesDir/share_forwarded, overwriting any file of the
        // same name.
        AsyncFunction("writeSharedFile") { filename: String, bytesB64: String ->
            val context = appContext.reactContext ?: throw Exception("No context")
            try {
                val bytes = Base64.decode(bytesB64, Base64.DEFAULT)
                val directory = File(context.filesDir, "share_forwarded").apply { mkdirs() }
                val target = File(directory, filename)
                // The trailing separator stops a sibling such as share_forwarded2 from passing the
                // prefix test.
                val directoryPath = directory.canonicalPath + File.separator
                // Canonical paths resolve ".." first. For example, "../x" becomes filesDir/x,
                // which lacks the directory prefix and is rejected.
                if (!target.canonicalPath.startsWith(directoryPath)) {
                    throw IllegalArgumentException("Invalid filename")
                }
                FileOutputStream(target).use { it.write(bytes) }
                true
            } catch (e: Exception) {
                throw Exception("writeSharedFile failed: ${e.message}")
            }
        }

        AsyncFunction("resolveContentUri") { uriString: String, maxAudioBytes: Long ->
            val context = appContext.reactContext ?: return@AsyncFunction null
            val uri = Uri.parse(uriString)
            val cappedBytes = EkweNativeModule.sanitizeMaxAudioBytes(maxAudioBytes)
            if (uri.scheme != "content") return@AsyncFunction uriString

            try {
                // Without a provider MIME type this assumes audio/ogg. The extension then comes
                // from the MIME map, else from the display-name suffix, else "ogg". For example,
                // audio/mpeg maps to mp3.
                val mimeType = context.contentResolver.getType(uri) ?: "audio/ogg"
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                    ?: getExtensionFromContentUri(context, uri) ?: "ogg"
                // Rejects early when the provider reports an oversized file. An unknown size still
                // lets the copy start, and the cap is enforced per chunk.
                val contentSize = EkweNativeModule.queryContentSize(context, uri)
                if (contentSize != null && contentSize > cappedBytes) {
                    Log.w("EkweNative", "resolveContentUri rejected: size=$contentSize over limit")
                    return@AsyncFunction null
                }
                val outputFile = File(context.cacheDir, "shared_voice_${System.currentTimeMillis()}.$extension")
                var totalWritten = 0L
                // Bytes are counted before each write, so the chunk that crosses the cap is never
                // written. With a 20,000 cap and 8192-byte reads, the totals are 8192, 16384 and
                // then 24576, which stops the copy with 16,384 bytes on disk. A null stream also
                // counts as incomplete.
                val completed = context.contentResolver.openInputStream(uri)?.use { input ->
                    outputFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var ok = true
                        while (true) {
                            val read = input.read(buffer)
                            // A read of -1 at end of stream, or of 0, ends the loop.
                            if (read <= 0) break
                            totalWritten += read
                            if (totalWritten > cappedBytes) {
                                ok = false
                                break
                            }
                            output.write(buffer, 0, read)
                        }
                        ok && totalWritten <= cappedBytes
                    }
                } ?: false
                // Deletes the partial copy so that rejected sources leave nothing behind in the
                // cache.
                if (!completed) {
                    outputFile.delete()
                    Log.w("EkweNative", "resolveContentUri rejected: source over limit")
                    return@AsyncFunction null
                }
                Log.d("EkweNative", "Resolved content URI: mime=$mimeType, ext=$extension, path=${outputFile.absolutePath}")
                "file://${outputFile.absolutePath}"
            } catch (e: Exception) {
                Log.e("EkweNative", "Failed to resolve content URI", e)
                null
            }
        }

        // Every outcome returns the same four keys, so JS can read them uniformly. Possible errors
        // are "No context", "FILE_TOO_LARGE", "Cannot open content URI", the native error string,
        // or an exception message.
        AsyncFunction("resolveAndTranscodeToOpus") { uriString: String, outputPath: String, maxAudioBytes: Long ->
            val context = appContext.reactContext ?: return@AsyncFunction mapOf(
                "success" to false,
                "error" to "No context",
                "durationMs" to 0,
                "waveform" to emptyList<Float>()
            )
            val cappedBytes = EkweNativeModule.sanitizeMaxAudioBytes(maxAudioBytes)
            try {
                val uri = Uri.parse(uriString)
                val uriSize = EkweNativeModule.queryContentSize(context, uri)
                if (uriSize != null && uriSize > cappedBytes) {
                    Log.w("EkweNative", "resolveAndTranscodeToOpus rejected: size=$uriSize over limit")
                    return@AsyncFunction mapOf(
                        "success" to false,
                        "error" to "FILE_TOO_LARGE",
                        "durationMs" to 0,
                        "waveform" to emptyList<Float>()
                    )
                }

                // The whole source is held in memory, up to the cap, plus one more copy from
                // toByteArray, before the native call.
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val memoryBuffer = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    var totalRead = 0L
                    while (true) {
                        val bytesRead = inputStream.read(buffer)
                        if (bytesRead <= 0) break
                        totalRead += bytesRead
                        // This non-local return leaves the inline use block, so the input stream
                        // is still closed.
                        if (totalRead > cappedBytes) {
                            Log.w("EkweNative", "resolveAndTranscodeToOpus rejected: bytes=$totalRead over limit")
                            return@AsyncFunction mapOf(
                                "success" to false,
                                "error" to "FILE_TOO_LARGE",
                                "durationMs" to 0,
                                "waveform" to emptyList<Float>()
                            )
                        }
                        memoryBuffer.write(buffer, 0, bytesRead)
                    }

                    val result = EkweNativeModule.transcodeFromMemoryJNI(memoryBuffer.toByteArray(), EkweNativeModule.resolvePath(outputPath), cappedBytes)
                    val success = result[0] as Boolean
                    val error = result[1] as String
                    val durationMs = result[2] as Int
                    val waveform = (result[3] as FloatArray).toList()

                    mapOf(
                        "success" to success,
                        "error" to error,
                        "durationMs" to durationMs,
                        "waveform" to waveform
                    )
                } ?: mapOf(
                    "success" to false,
                    "error" to "Cannot open content URI",
                    "durationMs" to 0,
                    "waveform" to emptyList<Float>()
                )
            } catch (e: Exception) {
                Log.e("EkweNative", "resolveAndTranscodeToOpus failed", e)
                mapOf(
                    "success" to false,
                    "error" to (e.message ?: "Unknown error"),
                    "durationMs" to 0,
                    "waveform" to emptyList<Float>()
                )
            }
        }

        // Records mono 16-bit PCM at the given rate. enableOpus is forwarded to native code as
        // isLive.
        AsyncFunction("startAudioRecording") { outputPath: String, sampleRate: Int, enableOpus: Boolean ->
            val startMs = System.currentTimeMillis()
            Log.d("EkweAudio", "startAudioRecording: path=$outputPath sr=$sampleRate live=$enableOpus")
            if (isAudioRecording) {
                Log.w("EkweAudio", "startAudioRecording: already recording, rejecting")
                return@AsyncFunction mapOf("success" to false, "error" to "Already recording")
            }
            try {
                val channelConfig = AudioFormat.CHANNEL_IN_MONO
                val audioFormat = AudioFormat.ENCODING_PCM_16BIT
                // getMinBufferSize signals an unsupported rate or format with ERROR or
                // ERROR_BAD_VALUE. This check runs before any native or focus state is created, so
                // a failure here has nothing to undo.
                val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
                Log.d("EkweAudio", "startAudioRecording: bufferSize=$bufferSize")
                if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e("EkweAudio", "startAudioRecording: invalid buffer size")
                    return@AsyncFunction mapOf("success" to false, "error" to "Invalid buffer size")
                }

                val resolvedPath = EkweNativeModule.resolvePath(outputPath)
                Log.d("EkweAudio", "startAudioRecording: calling nativeInitCapture...")
                // When this fails, focus has not been requested yet and no AudioRecord exists, so
                // returning directly is enough.
                val initSuccess = EkweNativeModule.nativeInitCapture(resolvedPath, sampleRate, 1, enableOpus)
                Log.d("EkweAudio", "startAudioRecording: nativeInitCapture returned $initSuccess")
                if (!initSuccess) {
                    return@AsyncFunction mapOf("success" to false, "error" to "Failed to init capture")
                }

                Log.d("EkweAudio", "startAudioRecording: requesting audio focus...")
                // A denied focus request is only logged and does not stop recording from starting.
                requestAudioFocus()

                Log.d("EkweAudio", "startAudioRecording: creating AudioRecord...")
                // Uses the VOICE_COMMUNICATION source with exactly the minimum buffer size, which
                // AudioRecordLoop also receives.
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, channelConfig, audioFormat, bufferSize
                )
                Log.d("EkweAudio", "startAudioRecording: AudioRecord state=${audioRecord?.state}")

                // Undoes in reverse order: native capture, then the record, then focus.
                if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                    Log.e("EkweAudio", "startAudioRecording: AudioRecord not initialized, stopping capture")
                    EkweNativeModule.nativeStopCapture()
                    audioRecord?.release()
                    audioRecord = null
                    abandonAudioFocus()
                    return@AsyncFunction mapOf("success" to false, "error" to "AudioRecord init failed")
                }

                // Effects attach to this session id, which is read from the initialized record.
                val audioSessionId = audioRecord!!.audioSessionId
                Log.d("EkweAudio", "startAudioRecording: calling startRecording...")
                audioRecord?.startRecording()
                // The flag is set only after startRecording, so focus changes before this point
                // are ignored.
                isAudioRecording = true
                recordingStartedAt = System.currentTimeMillis()
                Log.d("EkweAudio", "startAudioRecording: sessionId=$audioSessionId, attaching effects...")

                // A failure to attach effects is logged and does not fail the start.
                try {
                    val jniStart = System.currentTimeMillis()
                    attachEffectsInternal(audioSessionId)
                    val jniTime = System.currentTimeMillis() - jniStart
                    Log.d("EkweAudioPerf", "attachEffectsInternal JNI took ${jniTime}ms")
                } catch (e: Exception) { Log.e("EkweAudio", "Failed to attach audio effects", e) }

                // Background Record Thread
                Log.d("EkweAudio", "startAudioRecording: recording started, spinning up thread...")
                // The thread starts last, after the flag is true, and receives the buffer size and
                // this module.
                recordingThread = thread(name = "AudioRecord", block = AudioRecordLoop(bufferSize, this@EkweNativeModule))

                Log.d("EkweAudio", "startAudioRecording: returning success")
                val endMs = System.currentTimeMillis()
                Log.d("EkweAudioPerf", "startAudioRecording JNI took ${endMs - startMs}ms")
                mapOf("success" to true, "error" to "")
            } catch (e: Exception) {
                Log.e("EkweAudio", "startAudioRecording failed: ${e.message}", e)
                // Clears state in the same order as the init failure path. The flag is reset first
                // in case startRecording had already set it.
                isAudioRecording = false
                EkweNativeModule.nativeStopCapture()
                audioRecord?.release()
                audioRecord = null
                abandonAudioFocus()
                mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
            }
        }

        AsyncFunction("getRecordingAmplitude") {
            val amplitude = currentAmplitude
            Log.d("EkweAudio", "getRecordingAmplitude: $amplitude")
            amplitude.toDouble()
        }

        // Always reports success, even with no active session. The waveform is read after
        // performStop has finished native capture.
        AsyncFunction("stopAudioRecording") {
            val startMs = System.currentTimeMillis()
            Log.d("EkweAudio", "stopAudioRecording called, isRecording=$isAudioRecording")
            performStop()
            val waveform = EkweNativeModule.nativeGetLastWaveform().toList()
            Log.d("EkweAudio", "stopAudioRecording: waveform bins=${waveform.size}")
            // Duration is wall-clock time since recordingStartedAt, not a count of recorded
            // samples.
            val durationMs = (System.currentTimeMillis() - recordingStartedAt).toInt().coerceAtLeast(0).toLong()
            val endMs = System.currentTimeMillis()
            Log.d("EkweAudioPerf", "stopAudioRecording JNI took ${endMs - startMs}ms")
            mapOf("success" to true, "error" to "", "durationMs" to durationMs, "waveform" to waveform)
        }

        // Resolves both paths and sanitizes the cap, then unpacks the four-slot native result by
        // position.
        AsyncFunction("transcodeToOpusWithWaveform") { wavPath: String, opusPath: String, maxAudioBytes: Long ->
            val result = EkweNativeModule.transcodeToOpusWithWaveformJNI(
                EkweNativeModule.resolvePath(wavPath),
                EkweNativeModule.resolvePath(opusPath),
                EkweNativeModule.sanitizeMaxAudioBytes(maxAudioBytes)
            )
            val success = result[0] as Boolean
            val error = result[1] as String
            val durationMs = result[2] as Int
            val waveform = (result[3] as FloatArray).toList()
            mapOf("success" to success, "error" to error, "durationMs" to durationMs, "waveform" to waveform)
        }

        // JS numbers arrive as Double and are truncated to Int. The result is the three-key map
        // from attachEffectsInternal.
        AsyncFunction("attachEffects") { sessionId: Double ->
            attachEffectsInternal(sessionId.toInt())
        }

        AsyncFunction("releaseEffects") {
            releaseEffectsInternal()
        }
    }

    /**
     * Does nothing if focus is already held or there is no context or AudioManager. Both branches
     * request transient focus, and the flag is set only when the request is granted.
     */
    private fun requestAudioFocus() {
        if (isAudioFocusHeld) return
        val context = appContext.reactContext ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // API 26+ needs an AudioFocusRequest carrying voice-communication attributes, with delayed
        // gain turned off. Older versions use the stream-based call with the same listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .setAcceptsDelayedFocusGain(false)
                .build()
            val result = audioManager.requestAudioFocus(request)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusRequest = request
                isAudioFocusHeld = true
                Log.d("EkweAudio", "Audio focus granted (API 26+)")
            } else {
                Log.w("EkweAudio", "Audio focus denied (API 26+): $result")
            }
        } else {
            @Suppress("DEPRECATION")
            val result = audioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                isAudioFocusHeld = true
                Log.d("EkweAudio", "Audio focus granted (legacy)")
            } else {
                Log.w("EkweAudio", "Audio focus denied (legacy): $result")
            }
        }
    }

    /**
     * Mirrors requestAudioFocus. If the context is gone, the flag stays true and no abandon is
     * attempted.
     */
    private fun abandonAudioFocus() {
        if (!isAudioFocusHeld) return
        val context = appContext.reactContext ?: return
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusChangeListener)
        }
        isAudioFocusHeld = false
        Log.d("EkweAudio", "Audio focus abandoned")
    }

    /**
     * Each effect is attached in its own try block. One that is unavailable or throws does not
     * prevent the others from being attached. Effects attached before are released first.
     */
    private fun attachEffectsInternal(sessionId: Int): Map<String, Boolean> {
        releaseEffectsInternal()
        // Example result: noiseSuppressor=true, echoCanceler=false, gainControl=true on a device
        // without an echo canceler.
        val result = mutableMapOf<String, Boolean>()
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(sessionId)?.also { it.setEnabled(true) }
                result["noiseSuppressor"] = true
            } else result["noiseSuppressor"] = false
        } catch (_: Exception) { result["noiseSuppressor"] = false }

        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId)?.also { it.setEnabled(true) }
                result["echoCanceler"] = true
            } else result["echoCanceler"] = false
        } catch (_: Exception) { result["echoCanceler"] = false }

        try {
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(sessionId)?.also { it.setEnabled(true) }
                result["gainControl"] = true
            } else result["gainControl"] = false
        } catch (_: Exception) { result["gainControl"] = false }

        return result
    }

    /**
     * Synchronized on the module so that stops from JS, the focus listener and native callbacks
     * run one at a time. The flag is cleared first, then the record is stopped and the thread
     * joined, all before release. A record that was never started throws IllegalStateException,
     * which is ignored.
     */
    private fun performStop() {
        synchronized(this) {
            isAudioRecording = false
            try { audioRecord?.stop() } catch (_: IllegalStateException) {}
            recordingThread?.let { thread ->
                if (thread != Thread.currentThread()) {
                    thread.interrupt()
                    // If this wait is interrupted, the recording thread is interrupted again and
                    // the stop continues.
                    try { thread.join(500) } catch (_: InterruptedException) { thread.interrupt() }
                }
            }
            recordingThread = null
            audioRecord?.release()
            audioRecord = null
            releaseEffectsInternal()

            Log.d("EkweAudio", "performStop: calling nativeStopCapture...")
            // Called even when no session was active.
            val success = EkweNativeModule.nativeStopCapture()
            Log.d("EkweAudio", "performStop: nativeStopCapture returned $success")
            abandonAudioFocus()
        }
    }

    /**
     * Safe calls make repeated releases no-ops. Every handle is nulled so a later attach starts
     * clean.
     */
    private fun releaseEffectsInternal() {
        noiseSuppressor?.release()
        echoCanceler?.release()
        gainControl?.release()
        noiseSuppressor = null; echoCanceler = null; gainControl = null
    }

    /**
     * Requires the React context to be a ReactContext with a JS context holder; otherwise it
     * returns without installing anything.
     */
    private fun installJsiBindings() {
        val context = appContext.reactContext as? ReactContext ?: return
        val holder = context.javaScriptContextHolder ?: return
        EkweNativeModule.nativeInstallJsi(holder.get())
        Log.d("EkweNative", "JSI bindings installed")
    }

    /**
     * Queries all columns and takes the lowercased suffix after the last dot of the display name.
     * For example, "Voice.Note.M4A" gives "m4a". A missing column, null name, empty cursor or name
     * without a dot gives null.
     */
    private fun getExtensionFromContentUri(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        val displayName = cursor.getString(nameIndex)
                        val lastDotIndex = displayName?.lastIndexOf('.') ?: -1
                        if (lastDotIndex >= 0) displayName.substring(lastDotIndex + 1).lowercase() else null
                    } else null
                } else null
            }
        } catch (e: Exception) {
            Log.w("EkweNative", "Could not extract extension from content URI", e)
            null
        }
    }
}

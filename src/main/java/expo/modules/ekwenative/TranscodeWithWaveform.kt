package expo.modules.ekwenative

/**
 * Transcode audio to Opus and compute waveform.
 * @return Map with success, error, durationMs, waveform (list of floats)
 */
internal class TranscodeWithWaveform : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        val wavPath = args[0] as String
        val oggPath = args[1] as String
        // Accepts any Number, since a JavaScript number may arrive as Double or Int.
        val maxAudioBytes = (args[2] as Number).toLong()
        // Both paths are resolved before the native call, and the byte limit is sanitized first.
        val result = EkweNativeModule.transcodeToOpusWithWaveformJNI(EkweNativeModule.resolvePath(wavPath), EkweNativeModule.resolvePath(oggPath), EkweNativeModule.sanitizeMaxAudioBytes(maxAudioBytes))
        // The native result is positional: success, error text, duration, waveform; a different
        // order or type throws ClassCastException.
        return mapOf(
            "success" to (result[0] as Boolean),
            "error" to (result[1] as String),
            "durationMs" to (result[2] as Int),
            "waveform" to (result[3] as FloatArray).toList()
        )
    }
}

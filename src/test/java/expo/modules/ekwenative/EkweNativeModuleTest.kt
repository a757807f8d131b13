package expo.modules.ekwenative

import expo.modules.ekwenative.example.Host
import expo.modules.kotlin.Promise
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module's functions, called by name as JavaScript calls them, through the example host. */
@RunWith(RobolectricTestRunner::class)
class EkweNativeModuleTest {
    private val lines = CopyOnWriteArrayList<String>()
    private lateinit var host: Host
    private val cache get() = host.app.cacheDir

    @Before
    fun setUp() {
        host = Host { lines += it }
    }

    @After
    fun tearDown() = host.close()

    /** JavaScript's numbers arrive as Double. */
    private fun call(name: String, vararg args: Any?) = host.definition.call(name, args.map { if (it is Int) it.toDouble() else it })

    private fun result(name: String, vararg args: Any?) = call(name, *args) as Map<*, *>

    /** A 16 kHz mono WAV: [toneMs] of a 440 Hz tone at half scale, then [silenceMs] of silence. */
    private fun wav(name: String, toneMs: Int, silenceMs: Int = 0): File {
        val samples = (toneMs + silenceMs) * 16
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) data.putShort(if (i < toneMs * 16) (16384 * sin(i * 440 * 2 * Math.PI / 16000)).toInt().toShort() else 0)
        return File(cache, name).apply { writeBytes(data.array()) }
    }

    private fun File.holds(vararg tags: String) = readBytes().let { bytes -> tags.all { String(bytes, 0, minOf(bytes.size, 100), Charsets.ISO_8859_1).contains(it) } }

    @Test
    fun liveRecordingSendsPacketsThenStopsOnSilence() {
        host.step("mic ${wav("tone.wav", 1000, 4000)}")
        val ogg = File(cache, "live.ogg")
        assertEquals(mapOf("success" to true, "error" to ""), call("startAudioRecording", ogg.path, 16000, true))
        assertEquals(mapOf("success" to false, "error" to "Already recording"), call("startAudioRecording", ogg.path, 16000, true))
        val deadline = System.currentTimeMillis() + 10_000
        while (lines.none { it.startsWith("event onVadSilence") } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        Thread.sleep(300)
        val stop = result("stopAudioRecording")

        assertEquals(1, lines.count { it.startsWith("event onVadSilence") })
        assertTrue(lines.count { it.startsWith("event onOpusPacket") } >= 40)
        assertFalse(host.module.isAudioRecording)
        assertTrue(stop["success"] as Boolean && (stop["durationMs"] as Long) >= 1000)
        assertEquals(64, (stop["waveform"] as List<*>).size)
        assertTrue(ogg.holds("OggS", "OpusHead"))
    }

    @Test
    fun recordingWithoutOpusWritesWavAndOnDestroyStopsIt() {
        host.step("mic ${wav("tone.wav", 2000)}")
        val out = File(cache, "note.wav")
        // The recorder refuses this rate after native capture has begun; that capture is closed again.
        assertEquals(false, result("startAudioRecording", out.path, 1000, false)["success"])
        assertEquals(true, result("startAudioRecording", "file://${out.path}", 16000, false)["success"])
        Thread.sleep(700)
        assertTrue(call("getRecordingAmplitude") as Double > 0.3)
        host.definition.onDestroy()

        assertFalse(host.module.isAudioRecording)
        assertNull(EkweNativeModule.instance)
        // Stopping finished the header: its data size is what was recorded, a quarter second at least.
        val dataSize = ByteBuffer.wrap(out.readBytes(), 40, 4).order(ByteOrder.LITTLE_ENDIAN).int
        assertTrue(out.holds("RIFF", "WAVE") && dataSize >= 8000 && dataSize == out.length().toInt() - 44)
        assertTrue(lines.none { it.startsWith("event") })
    }

    @Test
    fun transcodesWavToOpusWithDurationAndWaveform() {
        val input = wav("in.wav", 1000, 1000)
        val ogg = File(cache, "out.ogg")
        val done = result("transcodeToOpusWithWaveform", input.path, ogg.path, 0)
        val waveform = done["waveform"] as List<*>

        assertEquals(true, done["success"])
        assertEquals(2000, done["durationMs"])
        assertEquals(64, waveform.size)
        assertEquals(0.5f, waveform.first() as Float, 0.02f)
        assertEquals(0f, waveform.last() as Float, 0.01f)
        assertTrue(ogg.holds("OggS", "OpusHead"))

        val tooLarge = result("transcodeToOpusWithWaveform", input.path, File(cache, "big.ogg").path, 1000)
        assertEquals(listOf(false, "FILE_TOO_LARGE"), listOf(tooLarge["success"], tooLarge["error"]))
        val text = File(cache, "notes.txt").apply { writeText("not audio") }
        assertEquals(false, result("transcodeToOpusWithWaveform", text.path, File(cache, "bad.ogg").path, 0)["success"])
        assertFalse(File(cache, "big.ogg").exists() || File(cache, "bad.ogg").exists())
    }

    @Test
    fun resolvesSharedOpusAndTranscodesIt() {
        val ogg = File(cache, "shared.ogg")
        result("transcodeToOpusWithWaveform", wav("in.wav", 1500).path, ogg.path, 0)
        host.step("share audio/ogg ${ogg.path} com.example.sender")
        val uri = "content://com.example.sender.fileprovider/shared.ogg"

        val done = result("resolveAndTranscodeToOpus", uri, File(cache, "again.ogg").path, 0)
        assertEquals(true, done["success"])
        assertEquals(1500.0, (done["durationMs"] as Int).toDouble(), 30.0)
        assertEquals("FILE_TOO_LARGE", result("resolveAndTranscodeToOpus", uri, File(cache, "big.ogg").path, 100)["error"])
    }

    @Test
    fun resolvesContentUriIntoCacheUnderTheCap() {
        host.step("share audio/wav example/voice.wav")
        val uri = "content://com.example.sender.fileprovider/voice.wav"

        val copy = File((call("resolveContentUri", uri, 0) as String).removePrefix("file://"))
        assertTrue(copy.name.matches(Regex("shared_voice_\\d+\\.wav")) && copy.parentFile == cache)
        assertTrue(copy.readBytes().contentEquals(File("example/voice.wav").readBytes()))
        copy.delete()
        assertNull(call("resolveContentUri", uri, 1000))
        assertTrue(cache.listFiles()!!.none { it.name.startsWith("shared_voice_") })
        assertEquals("file:///data/x.m4a", call("resolveContentUri", "file:///data/x.m4a", 1000))
    }

    @Test
    fun writesSharedFilesInsideTheirFolderAndDeletesThem() {
        assertEquals(true, call("writeSharedFile", "note.m4a", "aGVsbG8="))
        val written = File(host.app.filesDir, "share_forwarded/note.m4a")
        assertEquals("hello", written.readText())
        for (name in listOf("../escape.m4a", "../share_forwarded2/x.m4a")) {
            val refused = runCatching { call("writeSharedFile", name, "aGVsbG8=") }.exceptionOrNull()
            assertEquals("writeSharedFile failed: Invalid filename", refused?.message)
        }
        assertFalse(File(host.app.filesDir, "escape.m4a").exists())

        assertEquals(true, call("deleteFile", "file://${written.path}"))
        assertEquals(false, call("deleteFile", written.path))
        val answers = mutableListOf<Any?>()
        val promise = object : Promise {
            override fun resolve(value: Any?) { answers += value }
            override fun reject(code: String, message: String?, cause: Throwable?) { answers += code }
        }
        call("writeSharedFile", "again.m4a", "aGVsbG8=")
        DeleteFileAsync()(arrayOf(File(written.parentFile, "again.m4a").path), promise)
        DeleteFileAsync()(arrayOf(written.path), promise)
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun attachesAndReleasesTheVoiceEffects() {
        assertEquals(mapOf("noiseSuppressor" to true, "echoCanceler" to true, "gainControl" to true), call("attachEffects", 7))
        call("releaseEffects")
        call("releaseEffects")
    }

    @Test
    fun followsTheSystemThemeAndNamesTheAbi() {
        assertEquals("light", call("getSystemTheme"))
        host.step("night on")
        assertEquals("dark", call("getSystemTheme"))
        assertEquals(android.os.Build.SUPPORTED_ABIS[0], call("getDeviceAbi"))
    }
}

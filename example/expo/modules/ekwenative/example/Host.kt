package expo.modules.ekwenative.example

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioRecord
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import com.facebook.react.bridge.ReactContext
import expo.modules.ekwenative.EkweNativeModule
import expo.modules.ekwenative.ShareActivity
import expo.modules.ekwenative.UpdateNotifier
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The host's part, under Robolectric: Expo creating the module, Android starting ShareActivity for
 * a share, the app's push handler, this device's microphone and installer. [step] runs one line of
 * a steps file and reports each result and event through [print].
 */
class Host(private val print: (String) -> Unit) {
    val app = RuntimeEnvironment.getApplication()
    val module = EkweNativeModule()
    val definition: ModuleDefinitionData
    private var activity: ActivityController<ShareActivity>? = null
    private var notification: Notification? = null

    init {
        // This device offers the three voice effects.
        for (type in listOf(AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_AGC)) {
            ShadowAudioEffect.addEffect(AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "$type", "device"))
        }
        listen(ShortArray(0))
        // As Expo does: the app context first, then the definition, then OnCreate.
        module.appContext = AppContext(ReactContext(app)).apply { onEvent = ::event }
        definition = module.definition()
        definition.onCreate()
    }

    fun step(line: String) {
        if (line.isBlank() || line.trim().startsWith("#")) return
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        when (words[0]) {
            "call" -> call(words[1], words.getOrElse(2) { "[]" })
            "share" -> share(words[1], words[2].split(Regex("\\s+")))
            "screen" -> screen(words.getOrNull(1))
            "night" -> night(words[1] == "on")
            "mic" -> mic(File(words[1]))
            "wait" -> { Thread.sleep(words[1].toLong()); idle() }
            "push" -> push(JSONObject(line.trim().substringAfter(' ')))
            "tap" -> tap()
            else -> throw IllegalArgumentException("Unknown step: $line")
        }
    }

    /** Calls a module function with JavaScript's values: every number arrives as a Double. */
    fun call(name: String, jsonArgs: String) {
        val array = JSONArray(jsonArgs.replace("\$FILES", app.filesDir.path))
        val args = List(array.length()) { i -> array.get(i).let { if (it is Number) it.toDouble() else it.takeIf { it != JSONObject.NULL } } }
        try {
            print("result $name ${json(definition.call(name, args))}")
        } catch (e: Exception) {
            print("error $name ${e.message}")
        }
        idle()
    }

    private fun event(name: String, body: Map<String, Any?>) {
        val shown = if (name == "onOpusPacket") {
            mapOf("bytes" to Base64.decode(body["packet"] as String, Base64.NO_WRAP).size, "rms" to body["rms"])
        } else body
        print("event $name ${json(shown)}")
    }

    /** The sender's provider serves the file; Android resolves the share to ShareActivity. */
    private fun share(mime: String, args: List<String>) {
        val file = File(args[0])
        val sender = args.getOrElse(1) { "com.example.sender" }
        val authority = "$sender.fileprovider"
        val provider = SenderProvider(file, mime).apply { attachInfo(app, ProviderInfo().also { it.authority = authority; it.exported = true }) }
        ShadowContentResolver.registerProviderInternal(authority, provider)
        val intent = Intent(Intent.ACTION_SEND).setType(mime).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://$authority/${file.name}"))
            .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://$sender"))
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        check(target == ShareActivity::class.java.name) { "No activity takes the share: $target" }
        val live = activity?.takeIf { !it.get().isFinishing }
        if (live != null) live.newIntent(intent) else activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup()
        idle()
        print("launch ${json(bundle(activity!!.get().reactDelegate?.getReactRootView()?.getAppProperties()))}")
    }

    private fun screen(png: String?) {
        val shown = activity?.get() ?: return print("screen none")
        print("screen loader=${if (ShareActivity.nativeLoaderView != null) "shown" else "hidden"} finishing=${shown.isFinishing}")
        if (png != null) {
            val view = shown.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun night(on: Boolean) {
        RuntimeEnvironment.setQualifiers(if (on) "+night" else "+notnight")
        activity?.takeIf { !it.get().isDestroyed }?.configurationChange(app.resources.configuration)
        idle()
    }

    /** The microphone plays the WAV's 16-bit samples in real time, then silence. */
    private fun mic(wav: File) {
        val bytes = wav.readBytes()
        var pos = 12
        var samples = ShortArray(0)
        while (pos + 8 <= bytes.size) {
            val length = ByteBuffer.wrap(bytes, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            if (String(bytes, pos, 4) == "data") {
                val buffer = ByteBuffer.wrap(bytes, pos + 8, minOf(length, bytes.size - pos - 8)).order(ByteOrder.LITTLE_ENDIAN)
                samples = ShortArray(buffer.remaining() / 2).also { buffer.asShortBuffer().get(it) }
                break
            }
            pos += 8 + length + (length and 1)
        }
        listen(samples)
    }

    private fun listen(samples: ShortArray) {
        val sources = WeakHashMap<AudioRecord, Microphone>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(sources) { sources.getOrPut(record) { Microphone(samples, record.sampleRate) } } }
    }

    private fun push(data: JSONObject) {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = manager.getNotification(UpdateNotifier.NOTIFICATION_ID)
        UpdateNotifier.handleApkUpdate(app, data.keys().asSequence().associateWith { data.getString(it) })
        notification = manager.getNotification(UpdateNotifier.NOTIFICATION_ID)?.takeIf { it !== before }
        val extras = notification?.extras ?: return print("notification none")
        print("notification ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }

    /** Taps the last notification: its PendingIntent starts the service, which runs to its end, as
     * do the starts that the installer's answers make. */
    private fun tap() {
        InstallerSession.committed = null
        notification?.contentIntent?.send()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(started.component!!.className) as Class<Service>
            Robolectric.buildService(service, started).create().startCommand(0, 1)
            Thread.getAllStackTraces().keys.filter { it.name == "ApkDownload" }.forEach { it.join() }
            idle()
        }
        val apk = InstallerSession.committed ?: return print("install none")
        print("install ${apk.size} ${MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }}")
    }

    /** The app going away: Expo runs OnDestroy, Android destroys the activity. */
    fun close() {
        definition.onDestroy()
        activity?.takeIf { !it.get().isDestroyed }?.destroy()
        ShadowAudioRecord.clearSource()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun bundle(props: Bundle?): Map<String, Any?> = props?.keySet()?.sorted()?.associateWith { props.getString(it) }.orEmpty()

    private fun json(value: Any?): String =
        (if (value is String) JSONObject.quote(value) else JSONObject.wrap(value)?.toString() ?: "null").replace("\\/", "/")
}

/** A sender app's FileProvider: one file, with its display name, size and MIME type. */
class SenderProvider(private val file: File, private val mime: String) : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = mime
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** This device's microphone: hands out the samples as fast as they would be heard, then silence. */
class Microphone(private val samples: ShortArray, private val sampleRate: Int) : ShadowAudioRecord.AudioRecordSource {
    private val start = System.nanoTime()
    private var position = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val due = start + (position + sizeInShorts) * 1_000_000_000L / sampleRate
        val wait = due - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = samples.getOrElse((position + i).toInt()) { 0 }
        position += sizeInShorts
        return sizeInShorts
    }
}

/** This device's installer: keeps what an app wrote into a session when the session commits. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    private val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            override fun write(b: Int) { written.write(b); out.write(b) }
        }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        super.commit(statusReceiver)
        committed = written.toByteArray()
    }

    companion object {
        @Volatile var committed: ByteArray? = null
    }
}

package expo.modules.ekwenative

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import expo.modules.ekwenative.example.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ShareActivity as Android starts it for a share, with the module that JavaScript calls. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val lines = mutableListOf<String>()
    private lateinit var host: Host

    @Before
    fun setUp() {
        host = Host { lines += it }
    }

    @After
    fun tearDown() = host.close()

    private fun cardColor() = ((ShareActivity.nativeLoaderView as ViewGroup).getChildAt(0).background as GradientDrawable).color!!.defaultColor

    @Test
    fun handsTheShareToReactAndShowsTheLoaderUntilDismissed() {
        host.step("share audio/mpeg example/voice.mp3 com.example.sender")
        assertEquals(
            """launch {"audioUri":"content://com.example.sender.fileprovider/voice.mp3","mimeType":"audio/mpeg","sourceApp":"com.example.sender"}""",
            lines.last()
        )
        val activity = host.module.appContext.currentActivity as ShareActivity
        assertEquals(EchoDesignTokens.Semantic.card.light, cardColor())
        host.step("night on")
        assertEquals(EchoDesignTokens.Semantic.card.dark, cardColor())

        // A second share reaches the mounted React root as new props.
        host.step("share audio/wav example/voice.wav com.example.other")
        assertSame(activity, host.module.appContext.currentActivity)
        assertEquals("content://com.example.other.fileprovider/voice.wav", activity.reactDelegate?.getReactRootView()?.getAppProperties()?.getString("audioUri"))

        host.definition.call("dismissNativeLoader", emptyList())
        assertNull(ShareActivity.nativeLoaderView)
        assertFalse(activity.isFinishing)
        host.definition.call("dismissEcho", emptyList())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wipesSharedVoiceFilesOlderThanTenMinutes() {
        val cache = host.app.cacheDir
        val old = File(cache, "shared_voice_1.ogg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 11 * 60_000) }
        val recent = File(cache, "shared_voice_2.ogg").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 9 * 60_000) }
        val other = File(cache, "note.ogg").apply { writeText("x"); setLastModified(0) }
        host.step("share audio/ogg ${other.path}")

        val deadline = System.currentTimeMillis() + 5_000
        while (old.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(old.exists())
        assertTrue(recent.exists() && other.exists())
    }
}

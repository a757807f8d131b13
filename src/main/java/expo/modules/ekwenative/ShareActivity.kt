package expo.modules.ekwenative

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class ShareActivity : ReactActivity() {

  override fun getMainComponentName(): String = "share-extension"

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    val defaultDelegate = object : DefaultReactActivityDelegate(
      this,
      "share-extension",
      DefaultNewArchitectureEntryPoint.fabricEnabled
    ) {
      override fun getLaunchOptions(): Bundle {
        val bundle = Bundle()
        intent?.let { extractInitialMetadata(it, bundle) }
        return bundle
      }
    }

    // The wrapper is looked up by name, so this compiles even without that class. If the lookup or
    // construction fails for any reason, the plain delegate is used and the same launch options
    // still apply.
    return try {
      val clazz = Class.forName("expo.modules.ReactActivityDelegateWrapper")
      val constructor = clazz.getConstructor(
        ReactActivity::class.java,
        Boolean::class.javaPrimitiveType,
        ReactActivityDelegate::class.java
      )
      constructor.newInstance(
        this,
        DefaultNewArchitectureEntryPoint.fabricEnabled,
        defaultDelegate
      ) as ReactActivityDelegate
    } catch (e: Exception) {
      Log.e(TAG, "Failed to instantiate ReactActivityDelegateWrapper via reflection", e)
      defaultDelegate
    }
  }

  /**
   * Reads the incoming `ACTION_SEND` / `ACTION_SEND_MULTIPLE` intent and
   * packages the audio URI, MIME type, and guessed source-app into the
   * supplied bundle so the React component receives the props on first
   * mount.
   */
  internal fun extractInitialMetadata(intent: Intent, bundle: Bundle) {
    // Any other action returns at once, leaving the bundle empty. The React component then gets no
    // sourceApp, audioUri or mimeType.
    if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return

    val streamUri: Uri? = when (intent.action) {
      Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      Intent.ACTION_SEND_MULTIPLE -> {
        val uris: ArrayList<Uri>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        // For multiple items only the first URI is passed on; the rest are ignored.
        uris?.firstOrNull()
      }
      else -> null
    }

    // sourceApp is always set once the action matches, even when there is no stream, in which case
    // it may be "".
    bundle.putString("sourceApp", extractSourceApp(intent, streamUri))

    streamUri?.let { uri ->
      bundle.putString("audioUri", uri.toString())
      val mime = contentResolver.getType(uri)
      // If the resolver cannot name a type, "audio/mpeg" is assumed.
      bundle.putString("mimeType", mime ?: "audio/mpeg")
    }
  }

  /**
   * Resolves the originating app's display name using multiple platform
   * signals, in priority order:
   *
   *  1. `getReferrer().host`.
   *  2. `EXTRA_REFERRER_NAME`.
   *  3. URI authority of the first stream URI — apps that serve files from
   *    their own `FileProvider` carry the app package in the authority
   *    (e.g. `com.tencent.mm.external.cp`).
   *
   * Each candidate is then resolved to a human label via PackageManager.
   * Best-effort — falls back to the raw package name, then "" if nothing
   * can be extracted.
   */
  private fun extractSourceApp(intent: Intent, streamUri: Uri?): String {
    val candidates = mutableListOf<String>()

    // getReferrer() may throw; any failure just skips this signal.
    runCatching { referrer }.getOrNull()?.host?.takeIf(String::isNotBlank)?.let { candidates += stripUidPrefix(it) }

    intent.getStringExtra(Intent.EXTRA_REFERRER_NAME)?.takeIf(String::isNotBlank)?.let { name ->
      val host = runCatching { Uri.parse(name).host }.getOrNull()
      host?.takeIf(String::isNotBlank)?.let { candidates += stripUidPrefix(it) }
    }

    // Worked example: authority "com.tencent.mm.external.cp" splits into segments, drops the noise
    // segment "cp", and rejoins to "com.tencent.mm.external". Segments are removed wherever they
    // sit, not only at the end.
    streamUri?.authority?.let { authority ->
      // The authority of a FileProvider usually starts with the sending
      // app's package name. Strip generic provider noise ("fileprovider",
      // "media", "files") and pass through to the resolver below.
      val cleaned = authority
        .split(".")
        .filterNot { it in PROVIDER_AUTHORITY_NOISE }
        .joinToString(".")
      if (cleaned.isNotBlank()) candidates += stripUidPrefix(cleaned)
    }

    // Resolve each candidate through PackageManager so users see a
    // human label. The first candidate that resolves to an installed
    // app wins. Falls through to the raw candidate (or empty string)
    // on unrecognised hosts/authorities.
    return candidates.firstNotNullOfOrNull(::resolveAppLabel) ?: candidates.firstOrNull() ?: ""
  }

  private fun stripUidPrefix(raw: String): String =
    if (raw.contains('@')) raw.substringAfter('@') else raw

  private fun resolveAppLabel(packageName: String): String? {
    return try {
      val info = packageManager.getApplicationInfo(packageName, 0)
      // A blank label is treated like a missing one, so the next candidate gets tried.
      packageManager.getApplicationLabel(info).toString().takeIf(String::isNotBlank)
    } catch (_: Exception) {
      null
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The wipe runs on a background thread, so it never blocks the activity from starting. It runs
    // at both creation and destruction.
    wipeOrphanedCacheFiles()
    // Saved instance state is deliberately not passed on.
    super.onCreate(null)
    // The card is added after super.onCreate, so it stacks on top of the React content and covers
    // it until dismissNativeLoader is called.
    showNativeLoadingCard()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Re-read the incoming intent and inject the fresh metadata props directly
    // into the running ReactRootView.
    if (intent != null) {
      val newExtras = Bundle()
      extractInitialMetadata(intent, newExtras)
      try {
        // Replacing the app properties sends the new share to the React tree that is already
        // mounted. Launch options are read only at first creation, so they would not carry it.
        reactDelegate?.getReactRootView()?.setAppProperties(newExtras)
        Log.d(TAG, "onNewIntent: Injected new props into ReactRootView")
      } catch (e: Exception) {
        Log.w(TAG, "Failed to update ReactRootView props", e)
      }
    }
    // Re-show the loading card so the user has content during any remaining gap.
    showNativeLoadingCard()
  }

  override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
    super.onConfigurationChanged(newConfig)
    // Rebuild the bottom sheet natively when the system theme changes.
    if (nativeLoaderView != null) {
      showNativeLoadingCard()
    }
  }

  override fun onDestroy() {
    wipeOrphanedCacheFiles()
    dismissNativeLoader()
    super.onDestroy()
  }

  private fun showNativeLoadingCard() {
    // Removing any existing card first keeps repeated calls from stacking several overlays.
    dismissNativeLoader()

    fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics
    ).toInt()

    val isDark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES

    // Resolve theme colors from the shared design tokens
    val colorOverlay = EchoDesignTokens.Semantic.overlay.color(isDark)
    val bgCard = EchoDesignTokens.Semantic.card.color(isDark)
    val colorHandle = EchoDesignTokens.Semantic.handle.color(isDark)
    val colorMuted = EchoDesignTokens.Semantic.muted.color(isDark)
    val colorBrand = EchoDesignTokens.Semantic.brand.color(isDark)
    val colorFg = EchoDesignTokens.Semantic.foreground.color(isDark)

    // Full-screen translucent backdrop
    val root = FrameLayout(this).apply {
        setBackgroundColor(colorOverlay)
        // Making the backdrop clickable lets it take touches, so taps never reach the React view
        // underneath.
        isClickable = true
    }

    // Bottom sheet card
    val card = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(bgCard)
            // The radii come in x/y pairs going top-left, top-right, bottom-right, bottom-left.
            // Only the top corners are rounded, which fits a card pinned to the bottom edge.
            cornerRadii = floatArrayOf(
                dp(24).toFloat(), dp(24).toFloat(),
                dp(24).toFloat(), dp(24).toFloat(),
                0f, 0f, 0f, 0f
            )
        }
        setPadding(dp(24), dp(20), dp(24), dp(40))
        gravity = Gravity.CENTER_HORIZONTAL
    }

    // Handle bar
    val handle = View(this).apply {
        background = GradientDrawable().apply {
            setColor(colorHandle)
            cornerRadius = dp(2).toFloat()
        }
    }
    card.addView(handle, LinearLayout.LayoutParams(dp(40), dp(4)).apply {
        bottomMargin = dp(20)
        gravity = Gravity.CENTER_HORIZONTAL
    })

    // Mini header title
    val header = TextView(this).apply {
        text = "Ekwe Echo"
        setTextColor(colorMuted)
        textSize = 10f
        letterSpacing = 0.15f
        isAllCaps = true
    }
    card.addView(header, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        bottomMargin = dp(16)
        gravity = Gravity.START
    })

    // Centered Spinner Container
    val spinnerContainer = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(80), dp(80)).apply {
            bottomMargin = dp(24)
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    // Pulsing ring inside the container
    val pulseRing = View(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setStroke(dp(2), colorBrand)
        }
        layoutParams = FrameLayout.LayoutParams(dp(60), dp(60)).apply {
            gravity = Gravity.CENTER
        }
    }
    spinnerContainer.addView(pulseRing)

    // Solid center dot
    val centerDot = View(this).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorBrand)
        }
        layoutParams = FrameLayout.LayoutParams(dp(16), dp(16)).apply {
            gravity = Gravity.CENTER
        }
    }
    spinnerContainer.addView(centerDot)

    card.addView(spinnerContainer)

    // Endless pulse animation on the ring
    val scaleX = ObjectAnimator.ofFloat(pulseRing, "scaleX", 0.6f, 1.2f, 0.6f).apply {
        repeatCount = ObjectAnimator.INFINITE
    }
    val scaleY = ObjectAnimator.ofFloat(pulseRing, "scaleY", 0.6f, 1.2f, 0.6f).apply {
        repeatCount = ObjectAnimator.INFINITE
    }
    val alpha = ObjectAnimator.ofFloat(pulseRing, "alpha", 1f, 0.2f, 1f).apply {
        repeatCount = ObjectAnimator.INFINITE
    }
    // Each value list runs out and back, so a single 1800 ms cycle ends where it began and the
    // INFINITE repeat loops with no jump.
    AnimatorSet().apply {
        playTogether(scaleX, scaleY, alpha)
        duration = 1800
    }.also { root.tag = it }.start()

    // Label text
    val label = TextView(this).apply {
        text = "Preparing voice note..."
        setTextColor(colorFg)
        textSize = 14f
        gravity = Gravity.CENTER
    }
    card.addView(label)

    root.addView(card, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        gravity = Gravity.BOTTOM
    })

    addContentView(root, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ))
    nativeLoaderView = root
  }

  fun dismissNativeLoader() {
    // The field is cleared even when removal throws, so a later call will not try to remove the
    // same view again. The card's pulse animation is cancelled with it.
    nativeLoaderView?.let {
      try {
        (it.tag as? AnimatorSet)?.cancel()
        (it.parent as? ViewGroup)?.removeView(it)
      } catch (e: Exception) {
        Log.w(TAG, "Failed loader removal", e)
      }
      nativeLoaderView = null
    }
  }

  private fun wipeOrphanedCacheFiles() {
    Thread {
      try {
        val cutoffTime = System.currentTimeMillis() - WIPE_MIN_AGE_MS
        cacheDir.listFiles()?.forEach { file ->
          if (file.name.startsWith("shared_voice_") && file.lastModified() < cutoffTime) {
            file.delete()
          }
        }
      } catch (e: Exception) {
        Log.w(TAG, "Failed cache wipe", e)
      }
    }.start()
  }

  companion object {
    private const val TAG = "ShareActivity"
    /**
     * 10 × 60 × 1000 = 600,000 ms. Files younger than this are kept, so a share still in progress
     * is never deleted by the wipe that runs when a new instance starts.
     */
    private const val WIPE_MIN_AGE_MS = 10L * 60L * 1_000L // 10 minutes

    @Volatile
    var nativeLoaderView: View? = null

    // Authority segments that name a provider component rather than the app.
    // Stripping them leaves the package root, which `resolveAppLabel` then maps
    // to a display name.
    private val PROVIDER_AUTHORITY_NOISE = setOf(
      "provider",
      "fileprovider",
      "media",
      "files",
      "cache",
      "content",
      "share",
      "cp"
    )
  }
}

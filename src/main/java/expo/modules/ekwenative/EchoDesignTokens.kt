/*
 * Holds fixed design values as constants and gives each theme color as a light/dark pair that
 * callers resolve with a dark-mode flag. Integer scales cover spacing, radius, icon size and touch
 * targets, while motion values are Longs. argbColor stands apart from the tokens and builds a
 * packed color from a hex string with an explicit alpha.
 */
package expo.modules.ekwenative

import android.graphics.Color

object EchoDesignTokens {
  object Space {
    const val hairline = 2
    const val xs = 4
    const val sm = 8
    const val md = 16
    const val lg = 24
    const val xl = 32
    const val _2xl = 40
    const val _3xl = 48
    const val _4xl = 56
    const val _5xl = 64
    const val _6xl = 80
    const val _7xl = 96
  }

  object Radius {
    const val none = 0
    const val sm = 4
    const val md = 8
    const val lg = 12
    const val xl = 16
    const val _2xl = 24
    const val full = 9999
  }

  object IconSize {
    const val xs = 12
    const val sm = 16
    const val md = 24
    const val lg = 32
    const val xl = 48
  }

  object TouchTarget {
    const val minimum = 44
    const val comfortable = 48
  }

  object Motion {
    const val instant = 50L
    const val fast = 150L
    const val normal = 250L
    const val slow = 400L
    const val slower = 600L
  }

  /**
   * Each pair lists light first, then dark; brand, onBrand, info and shadow repeat one value, so
   * they do not change with theme.
   */
  object Semantic {
    /**
     * toInt() is needed because literals above Int.MAX_VALUE are Long in Kotlin; it keeps the bit
     * pattern as a negative Int.
     */
    val foreground = EchoColorPair(0xFF09090B.toInt(), 0xFFFAFAFA.toInt())
    val background = EchoColorPair(0xFFFFFFFF.toInt(), 0xFF09090B.toInt())
    val card = EchoColorPair(0xFFFAFAFA.toInt(), 0xFF18181B.toInt())
    val surface = EchoColorPair(0xFFF4F4F5.toInt(), 0xFF27272A.toInt())
    val border = EchoColorPair(0xFFC8C8CE.toInt(), 0xFF3A3A40.toInt())
    val handle = EchoColorPair(0xFFE4E4E7.toInt(), 0xFF3F3F46.toInt())
    val muted = EchoColorPair(0xFF5C5C66.toInt(), 0xFFA1A1AA.toInt())
    val disabled = EchoColorPair(0xFF6E6E78.toInt(), 0xFF8A8A94.toInt())
    val brand = EchoColorPair(0xFF006FEE.toInt(), 0xFF006FEE.toInt())
    val onBrand = EchoColorPair(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
    val success = EchoColorPair(0xFF15803D.toInt(), 0xFF4ADE80.toInt())
    val warning = EchoColorPair(0xFF92400E.toInt(), 0xFFFBBF24.toInt())
    val error = EchoColorPair(0xFFD01358.toInt(), 0xFFF87171.toInt())
    val info = EchoColorPair(0xFF2979FF.toInt(), 0xFF2979FF.toInt())
    val shadow = EchoColorPair(0xFF09090B.toInt(), 0xFF09090B.toInt())
    // 40% and 60% black
    val overlay = EchoColorPair(0x66000000.toInt(), 0x99000000.toInt())
  }
}

/** A color for each theme, as packed ARGB ints. */
data class EchoColorPair(val light: Int, val dark: Int) {
  fun color(isDark: Boolean): Int = if (isDark) dark else light
}

fun argbColor(hex: String, alpha: Float = 1f): Int {
  // Masking drops any alpha in the string, so "#80FF0000" keeps only FF0000; Color.parseColor
  // throws IllegalArgumentException on an unknown format.
  val opaqueRgb = Color.parseColor(hex) and 0x00FFFFFF
  // The alpha is truncated, not rounded: 0.5 gives 127.5, which becomes 127 (0x7F) and is shifted
  // into the top byte as 0x7F000000.
  val alphaInt = (alpha * 0xFF).toInt() shl 24
  return opaqueRgb or alphaInt
}

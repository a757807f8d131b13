@file:JvmName("EchoDesignTokensKt")

package expo.modules.ekwenative

import android.graphics.Color

fun argbColor(hex: String, alpha: Float = 1f): Int {
  val opaqueRgb = Color.parseColor(hex) and 0x00FFFFFF
  // Alpha is not clamped: 0.5 gives 127 (0x7F); values outside 0..1 corrupt the high byte.
  val alphaInt = (alpha * 0xFF).toInt() shl 24
  return opaqueRgb or alphaInt
}

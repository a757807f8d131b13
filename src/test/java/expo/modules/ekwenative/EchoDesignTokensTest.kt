package expo.modules.ekwenative

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EchoDesignTokensTest {
    @Test
    fun pairsGiveTheColorOfEachThemeAndArgbColorAppliesAlpha() {
        assertEquals(0xFF18181B.toInt(), EchoDesignTokens.Semantic.card.color(isDark = true))
        assertEquals(0xFFFAFAFA.toInt(), EchoDesignTokens.Semantic.card.color(isDark = false))
        assertEquals(0x7F006FEE, argbColor("#006FEE", 0.5f))
        assertEquals(0xFF006FEE.toInt(), argbColor("#80006FEE"))
    }
}

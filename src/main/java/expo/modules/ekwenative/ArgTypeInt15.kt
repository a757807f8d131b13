/*
 * Returns the reflected Kotlin type for Int, built with typeOf, on each call.
 */
package expo.modules.ekwenative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgTypeInt15 : (() -> KType) {
    override fun invoke() = typeOf<Int>()
}

/*
 * Returns the reflected Kotlin type for Double, built with typeOf, on each call.
 */
package expo.modules.ekwenative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgTypeDouble23 : (() -> KType) {
    override fun invoke() = typeOf<Double>()
}

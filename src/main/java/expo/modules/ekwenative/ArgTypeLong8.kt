/*
 * Returns the reflected Kotlin type for Long, built with typeOf, on each call.
 */
package expo.modules.ekwenative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgTypeLong8 : (() -> KType) {
    override fun invoke() = typeOf<Long>()
}

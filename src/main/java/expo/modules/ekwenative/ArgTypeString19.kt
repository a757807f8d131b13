/*
 * Returns the reflected Kotlin type for String, built with typeOf, on each call.
 */
package expo.modules.ekwenative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgTypeString19 : (() -> KType) {
    override fun invoke() = typeOf<String>()
}

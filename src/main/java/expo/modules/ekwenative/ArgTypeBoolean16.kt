/*
 * Returns the reflected Kotlin type for Boolean, built with typeOf, on each call.
 */
package expo.modules.ekwenative

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object ArgTypeBoolean16 : (() -> KType) {
    override fun invoke() = typeOf<Boolean>()
}

/*
 * Returns the device's first supported ABI, or an empty string when the list is empty.
 */
package expo.modules.ekwenative

import android.os.Build

internal class PrimaryAbi : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>) = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
}

/*
 * Clears the shared static instance on the module by setting it to null.
 */
package expo.modules.ekwenative

internal class ClearInstance : () -> Unit {
    override fun invoke() {
        EkweNativeModule.instance = null
    }
}

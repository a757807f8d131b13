// Stand-in for React Native's default delegate and new-architecture switch; no Fabric renderer
// runs here, so the switch is off and the delegate is the plain one.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is ignored in this stub.
 */
open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled = false
}

// Stand-in for Expo's module runtime (expo-modules-core), which only a React Native host program
// runs: the app context that a module reads. The current activity is the one last resumed, as the
// host's lifecycle reports it; events go to whoever listens in the host's JavaScript place.
package expo.modules.kotlin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

class AppContext(val reactContext: Context?) : Application.ActivityLifecycleCallbacks {
    var currentActivity: Activity? = null
        private set
    var onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }

    init {
        (reactContext?.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) { currentActivity = activity }
    override fun onActivityDestroyed(activity: Activity) { if (currentActivity === activity) currentActivity = null }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

// Stand-in for React Native's activity classes, which only a React Native host program with its
// JavaScript engine runs: the activity builds its delegate, and the delegate shows a root view
// whose app properties are its launch options, the props the React component mounts with.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

abstract class ReactActivity : Activity() {
    var reactDelegate: ReactActivityDelegate? = null
        private set

    protected open fun getMainComponentName(): String? = null

    protected open fun createReactActivityDelegate(): ReactActivityDelegate =
        ReactActivityDelegate(this, getMainComponentName())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactDelegate = createReactActivityDelegate().also { it.loadApp() }
    }
}

open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
    private var rootView: ReactRootView? = null

    protected open fun getLaunchOptions(): Bundle? = null

    fun getReactRootView(): ReactRootView? = rootView

    /**
     * Unlike React Native, no React application is started; the root view stays empty.
     */
    fun loadApp() {
        rootView = ReactRootView(activity).apply { setAppProperties(getLaunchOptions()) }
        activity.setContentView(rootView)
    }
}

open class ReactRootView(context: Context) : FrameLayout(context) {
    private var appProperties: Bundle? = null

    fun getAppProperties(): Bundle? = appProperties

    fun setAppProperties(props: Bundle?) { appProperties = props }
}

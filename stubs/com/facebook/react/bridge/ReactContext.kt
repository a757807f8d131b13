// Stand-in for React Native's context: the application's context, with no JavaScript runtime
// behind it, so there is no context holder and JSI bindings are not installed.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
    /**
     * Always null in this stub.
     */
    val javaScriptContextHolder: JavaScriptContextHolder? = null
}

class JavaScriptContextHolder(private val pointer: Long) {
    fun get(): Long = pointer
}

/*
 * Stand-in for io.github.libxposed:api, which the registry does not serve: the part of the LSPosed
 * framework's module API that this project calls. The host's part lives in example/ModuleHost.kt.
 */
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Method

interface XposedInterface {
    val apiVersion: Int
    val frameworkName: String
    val frameworkVersion: String

    /** Starts a hook on [method]; it takes effect once an interceptor is given. */
    fun hook(method: Method): HookBuilder

    fun log(priority: Int, tag: String, msg: String, tr: Throwable? = null)

    fun getRemotePreferences(group: String): SharedPreferences

    /** PROTECTIVE: an interceptor that throws is logged and the call goes on as if unhooked. */
    enum class ExceptionMode { DEFAULT, PROTECTIVE }

    interface HookBuilder {
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker)
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val args: List<Any?>
        fun proceed(): Any?
        fun proceed(args: Array<Any?>): Any?
    }
}

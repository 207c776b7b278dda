/*
 * Stand-in for io.github.libxposed:api (see XposedInterface.kt): the class a module extends. It
 * records each hook with its exception mode and interceptor; the host calls a hooked method through
 * call(), which runs the interceptors in the order they were set, the last proceed reaching the
 * real method. Remote preferences come from where the host points remotePreferences.
 */
package io.github.libxposed.api

import android.content.SharedPreferences
import android.util.Log
import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.ExceptionMode
import io.github.libxposed.api.XposedInterface.Hooker
import java.lang.reflect.Method

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    override val apiVersion = 102
    override val frameworkName = "libxposed stand-in"
    override val frameworkVersion = "1.0"

    /** Set by the host: the store behind getRemotePreferences(group). */
    lateinit var remotePreferences: (String) -> SharedPreferences

    private val hooks = HashMap<Method, MutableList<Pair<ExceptionMode, Hooker>>>()

    override fun hook(method: Method): XposedInterface.HookBuilder = object : XposedInterface.HookBuilder {
        private var mode = ExceptionMode.DEFAULT

        override fun setExceptionMode(mode: ExceptionMode) = apply { this.mode = mode }

        override fun intercept(hooker: Hooker) {
            hooks.getOrPut(method) { mutableListOf() } += mode to hooker
        }
    }

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
        Log.println(priority, tag, if (tr == null) msg else msg + '\n' + Log.getStackTraceString(tr))
    }

    override fun getRemotePreferences(group: String): SharedPreferences = remotePreferences(group)

    /** Host side: calls [method] as the app would; [origin] is the real method. */
    fun call(
        method: Method,
        thisObject: Any?,
        args: Array<Any?>,
        origin: (Array<Any?>) -> Any? = { method.invoke(thisObject, *it) },
    ): Any? = proceed(hooks[method].orEmpty(), 0, args, origin)

    private fun proceed(
        chainHooks: List<Pair<ExceptionMode, Hooker>>,
        index: Int,
        args: Array<Any?>,
        origin: (Array<Any?>) -> Any?,
    ): Any? {
        if (index == chainHooks.size) return origin(args)
        val (mode, hooker) = chainHooks[index]
        var proceeded = false
        val chain = object : Chain {
            override val args = args.toList()

            override fun proceed() = proceed(args)

            override fun proceed(args: Array<Any?>): Any? {
                proceeded = true
                return proceed(chainHooks, index + 1, args, origin)
            }
        }
        return try {
            hooker.intercept(chain)
        } catch (t: Throwable) {
            if (mode != ExceptionMode.PROTECTIVE || proceeded) throw t
            log(Log.ERROR, "XposedModule", "interceptor failed, calling on unhooked", t)
            proceed(chainHooks, index + 1, args, origin)
        }
    }
}

/*
 * Serves as the Xposed module entry. It records itself as the shared instance when loaded. Once
 * the target package is ready in its main process, it installs the ad-blocking hook with that
 * package's class loader.
 */
package io.github.rennenex.jmcomic3adblock

import android.util.Log
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

class Entry : XposedModule() {
    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        super.onModuleLoaded(param)
        instance = this
        log(Log.INFO, TAG, "module loaded, api=$apiVersion, framework=$frameworkName $frameworkVersion")
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        super.onPackageReady(param)
        if (param.packageName != TARGET_PACKAGE) return
        val processName = param.applicationInfo?.processName
        // A null process name is let through; only a known process name that differs from the
        // package is skipped.
        if (processName != null && processName != TARGET_PACKAGE) return
        instance = this
        log(Log.INFO, TAG, "target ready: ${param.packageName}, first=${param.isFirstPackage}")

        // Hook installation failures are logged here and not rethrown, so the target keeps
        // starting.
        runCatching { AdBlockHook.install(this, param.classLoader) }
            .onFailure { log(Log.ERROR, TAG, "failed to install WebView hook", it) }
    }

    companion object {
        const val TAG = "JMAdBlock"
        const val TARGET_PACKAGE = "com.JMComic3.app"
        @Volatile var instance: Entry? = null
            private set
    }
}

/*
 * Stand-in for io.github.libxposed:api (see XposedInterface.kt): the callbacks the framework makes
 * into a module, and what it hands them.
 */
package io.github.libxposed.api

import android.content.pm.ApplicationInfo

interface XposedModuleInterface {
    interface ModuleLoadedParam

    interface PackageReadyParam {
        val packageName: String
        val applicationInfo: ApplicationInfo?
        val classLoader: ClassLoader
        val isFirstPackage: Boolean
    }

    fun onModuleLoaded(param: ModuleLoadedParam) {}

    fun onPackageReady(param: PackageReadyParam) {}
}

/*
 * Example host: does LSPosed's part for the module under Robolectric, with the libxposed stand-in
 * in stubs/. It reads META-INF/xposed/java_init.list, creates the class named there, calls
 * onModuleLoaded and onPackageReady, then calls WebViewCompat.addDocumentStartJavaScript through
 * the stand-in and prints the script that reached the method. Run it with the README's command;
 * -D options: package, process, script, provider=none, and the switches enabled, home, pages, media.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.webkit.WebViewCompat
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog

/** Creates the module named in java_init.list, with its remote preferences kept in this app's files. */
fun loadModule(context: Context): XposedModule {
    val name = context.classLoader.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
    val module = Class.forName(name).getDeclaredConstructor().newInstance() as XposedModule
    module.remotePreferences = { group -> remotePreferences(context, group) }
    module.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {})
    return module
}

fun remotePreferences(context: Context, group: String): SharedPreferences =
    context.getSharedPreferences("remote_$group", Context.MODE_PRIVATE)

/** The target app's classes, androidx.webkit among them, come from this class loader. */
fun packageReady(module: XposedModule, packageName: String, processName: String) {
    module.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
        override val packageName = packageName
        override val applicationInfo = ApplicationInfo().also {
            it.packageName = packageName
            it.processName = processName
        }
        override val classLoader: ClassLoader = WebViewCompat::class.java.classLoader!!
        override val isFirstPackage = true
    })
}

/** Calls addDocumentStartJavaScript as the app would; returns the script that reached the method. */
fun addDocumentStartJavaScript(module: XposedModule, script: String?): String? {
    val method = WebViewCompat::class.java.getDeclaredMethod(
        "addDocumentStartJavaScript", WebView::class.java, String::class.java, Set::class.java,
    )
    var reached: String? = null
    module.call(method, null, arrayOf(null, script, setOf("*"))) { reached = it[1] as String?; null }
    return reached
}

@RunWith(RobolectricTestRunner::class)
class ModuleHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context: Context = ApplicationProvider.getApplicationContext()
        fun flag(name: String, default: Boolean) = System.getProperty(name)?.toBoolean() ?: default
        val saved = Prefs.load(context)
        val config = BlockConfig(
            enabled = flag("enabled", saved.enabled),
            blockHome = flag("home", saved.blockHome),
            blockPages = flag("pages", saved.blockPages),
            blockMedia = flag("media", saved.blockMedia),
        )
        Prefs.save(context, config)
        // The host mirrors the module's saved switches into its remote preferences.
        val remote = remotePreferences(context, Prefs.NAME).edit()
        Prefs.open(context).all.forEach { (key, value) -> remote.putBoolean(key, value as Boolean) }
        remote.commit()
        if (System.getProperty("provider") == "none") {
            ShadowContentResolver.registerProviderInternal(ConfigProvider.URI.authority, null)
        }

        val module = loadModule(context)
        val packageName = System.getProperty("package", Entry.TARGET_PACKAGE)
        packageReady(module, packageName, System.getProperty("process", packageName))
        val script = System.getProperty("script", "console.log('app script');")
        val reached = addDocumentStartJavaScript(module, script)
        val hooked = ShadowLog.getLogsForTag(Entry.TAG).any { it.msg.startsWith("hooked ") }
        println(if (hooked) "script that reached the method:" else "no hook installed; the script reached the method unchanged:")
        println(reached)
    }
}

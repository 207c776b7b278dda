/*
 * Drives the module through the example host's loadModule, packageReady and
 * addDocumentStartJavaScript helpers and checks which script reaches
 * WebViewCompat.addDocumentStartJavaScript. The hook acts only in the target package's main
 * process. It appends AdBlockScript output after the app's script and passes null or already
 * marked scripts through. It installs once, guarded by AdBlockHook's static installed flag, which
 * each test resets first. The config comes from ConfigProvider, with remote preferences used when
 * the provider is gone. A Rhino run checks that the injected fetch keeps the app's call order.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.libxposed.api.XposedModule
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as JsContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val original = "console.log('app');"

    @Before
    fun releaseInstalledFlag() {
        // The installed flag is a static AtomicBoolean that outlives a single test. Clearing it by
        // reflection lets every test install the hook; otherwise only the first test run in the
        // JVM would hook.
        val field = AdBlockHook::class.java.getDeclaredField("installed").apply { isAccessible = true }
        (field.get(null) as AtomicBoolean).set(false)
    }

    private fun targetModule(): XposedModule =
        loadModule(context).also { packageReady(it, Entry.TARGET_PACKAGE, Entry.TARGET_PACKAGE) }

    /**
     * The expected hook output, for example "console.log('app');" with script S gives
     * "console.log('app');\n;S\n": the app's script first, then a semicolon and the added script,
     * each followed by a newline.
     */
    private fun injected(script: String) = original + "\n;" + script + "\n"

    @Test
    fun onlyTargetMainProcessIsHooked() {
        val module = loadModule(context)
        packageReady(module, "com.other.app", "com.other.app")
        packageReady(module, Entry.TARGET_PACKAGE, Entry.TARGET_PACKAGE + ":web")
        // Neither another package nor the target's ":web" process installs a hook, so the script
        // comes back exactly as given.
        assertEquals(original, addDocumentStartJavaScript(module, original))

        // The same module hooks once the main process of the target is reported, so the earlier
        // refusals left no state that blocks it.
        packageReady(module, Entry.TARGET_PACKAGE, Entry.TARGET_PACKAGE)
        assertEquals(injected(AdBlockScript.build(BlockConfig())), addDocumentStartJavaScript(module, original))
    }

    @Test
    fun hookAppendsScriptAndPassesNullOrMarkedScripts() {
        val module = targetModule()
        assertEquals(injected(AdBlockScript.build(BlockConfig())), addDocumentStartJavaScript(module, original))
        assertEquals(null, addDocumentStartJavaScript(module, null))
        // A script that already holds AdBlockScript.MARKER is returned unchanged, so the block
        // script is not appended a second time.
        val marked = "var m = '${AdBlockScript.MARKER}';"
        assertEquals(marked, addDocumentStartJavaScript(module, marked))

        // Saving enabled = false after the hook is in place still changes the output, so the
        // config is read per call. The hook then appends AdBlockScript.cleanup() instead of the
        // block script.
        Prefs.save(context, BlockConfig(enabled = false))
        assertEquals(injected(AdBlockScript.cleanup()), addDocumentStartJavaScript(module, original))
    }

    @Test
    fun hookInstallsOnceAndFailedLookupReleasesTheFlag() {
        val module = loadModule(context)
        // A class loader with a null parent cannot find WebViewCompat, so install throws. The next
        // install is still expected to hook, which shows that the failed lookup released the
        // installed flag.
        assertThrows(ClassNotFoundException::class.java) { AdBlockHook.install(module, object : ClassLoader(null) {}) }
        AdBlockHook.install(module, context.classLoader)
        // The second install with the same loader does nothing: exactly one "hooked" log line is
        // expected.
        AdBlockHook.install(module, context.classLoader)
        assertEquals(1, ShadowLog.getLogsForTag(Entry.TAG).count { it.msg == "hooked WebViewCompat.addDocumentStartJavaScript" })
    }

    @Test
    fun savedSwitchesReachTheScriptThroughProvider() {
        Prefs.save(context, BlockConfig(blockHome = false, blockMedia = false))
        val script = addDocumentStartJavaScript(targetModule(), original)!!
        // home and media are false and pages keeps its default of true, giving { home: false,
        // pages: true, media: false } read through the provider.
        assertTrue(script.contains("var CFG = { home: false, pages: true, media: false };"))
    }

    @Test
    fun remotePreferencesServeWhenProviderGivesNothing() {
        Prefs.save(context, BlockConfig(blockPages = false))
        remotePreferences(context, Prefs.NAME).edit().putBoolean(Prefs.BLOCK_MEDIA, false).commit()
        // With the provider unregistered, the module falls back to remote preferences. The local
        // Prefs set pages to false, but the remote group holds only media = false, so the result
        // is home: true, pages: true, media: false. That shows the remote group was read and its
        // missing keys count as true.
        ShadowContentResolver.registerProviderInternal(ConfigProvider.URI.authority, null)
        val script = addDocumentStartJavaScript(targetModule(), original)!!
        assertTrue(script.contains("var CFG = { home: true, pages: true, media: false };"))
    }

    @Test
    fun concurrentRequestsKeepTheAppTransport() {
        // Rhino evaluates the block script in a plain scope where window is the global object. The
        // browser fetch there only logs its input and returns a promise that never settles.
        val js = JsContext.enter()
        try {
            val scope = js.initStandardObjects()
            js.evaluateString(scope, "var window = this, log = [];" +
                "window.fetch = function (input) { log.push('browser ' + input); return new Promise(function () {}); };" +
                AdBlockScript.build(BlockConfig()) +
                ";var wrapper = window.fetch;" +
                "window.fetch = function (input, init) { log.push('transport ' + input);" +
                " return Promise.resolve().then(function () { return wrapper(input, init); }); };" +
                "fetch('/a'); fetch('/b');", "page", 1, null)
            // The app's wrapper, set after the block script, logs both calls at once. Its deferred
            // calls then pass through the block script's fetch to the browser fetch in the same
            // order, /a before /b.
            assertEquals("transport /a,transport /b,browser /a,browser /b", js.evaluateString(scope, "log.join()", "log", 1, null))
        } finally {
            JsContext.exit()
        }
    }
}

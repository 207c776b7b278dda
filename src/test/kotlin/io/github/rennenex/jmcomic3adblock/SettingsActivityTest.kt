/*
 * Launches SettingsActivity with an empty Compose rule and checks the screen through semantics
 * nodes. It covers the status line, the master switch and what a category toggle does: it saves
 * Prefs, grants the target and shows a toast. The master switch greys out the category switches.
 * It also checks the intents started for app info and the LSPosed manager, the toasts shown when
 * nothing resolves, and the text copied as diagnostics. Switches are picked by their index among
 * toggleable nodes.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The empty rule starts no activity, so each test launches one and waits for idle before
     * reading nodes. Launching again reads the package manager afresh.
     */
    private fun launch() = ActivityScenario.launch(SettingsActivity::class.java).also { compose.waitForIdle() }

    /**
     * Indices follow screen order: 0 is the master, 2 is the 开屏/封面/详情 switch in the diagnostics,
     * and 3 is blockMedia.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    /**
     * Substring matching with performScrollTo reaches rows below the visible area; onNodeWithText
     * fails if the text matches more than one node.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test
    fun opensWithTargetVersionStatusAndMasterSwitch() {
        launch()
        // With no target installed, the status line shows 未安装 where the version would be.
        compose.onNodeWithText("JMComic3 未安装 · LSPosed").assertExists()
        compose.onNodeWithText("广告拦截已开启").assertExists()
        switch(0).assertIsOn()

        // After a PackageInfo for com.JMComic3.app with versionName 2.0.7 is installed, a fresh
        // launch shows that version in the status line.
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.JMComic3.app"; versionName = "2.0.7" },
        )
        launch()
        compose.onNodeWithText("JMComic3 2.0.7 · LSPosed").assertExists()
    }

    @Test
    fun categorySwitchSavesGrantsAndToasts() {
        launch()
        // Clearing the log first means the grant check sees only the grant caused by this tap.
        ShadowLog.clear()
        switch(3).performScrollTo().performClick()
        switch(3).assertIsOff()
        // Only blockMedia changed, so the saved config equals a BlockConfig with every other field
        // at its default.
        assertEquals(BlockConfig(blockMedia = false), Prefs.load(context))
        // The logged result is printed through toString, hence Success(kotlin.Unit).
        assertTrue(ShadowLog.getLogsForTag(Entry.TAG).any { it.msg == "target grant result=Success(kotlin.Unit)" })
        assertEquals("已保存，强制停止 JMComic3 后生效", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun masterSwitchOffGreysCategoriesThatIgnoreTaps() {
        launch()
        switch(0).performClick()
        compose.onNodeWithText("广告拦截已关闭").assertExists()
        // With the master off, switches 1 to 3 are disabled. A tap on switch 1 leaves it on, and
        // the saved config differs from the default only in enabled.
        for (i in 1..3) switch(i).assertIsNotEnabled()
        switch(1).performScrollTo().performClick()
        switch(1).assertIsOn()
        assertEquals(BlockConfig(enabled = false), Prefs.load(context))

        switch(0).performClick()
        // Turning the master back on enables all three category switches again.
        for (i in 1..3) switch(i).assertIsEnabled()
    }

    @Test
    fun appInfoOpensTargetDetailsOrToasts() {
        launch()
        tap("应用信息")
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        // The app info row starts ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI naming
        // the target.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:com.JMComic3.app", started.dataString)

        // With activity checking on, startActivity throws for an intent that no activity resolves,
        // and the activity shows a toast instead.
        shadowOf(context as android.app.Application).checkActivities(true)
        tap("应用信息")
        assertEquals("无法打开应用信息", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lsposedOpensManagerActivity() {
        launch()
        tap("打开 LSPosed")
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        // Activity checking is off here, so the explicit manager component is recorded as started
        // without needing to resolve.
        assertEquals(
            ComponentName("org.lsposed.manager", "org.lsposed.manager.ui.activity.MainActivity"),
            started.component,
        )
    }

    @Test
    fun lsposedFallsBackToLaunchIntentThenToast() {
        val app = shadowOf(context as android.app.Application)
        // With checking on and no manager installed, nothing resolves: only the toast appears and
        // no activity is recorded.
        app.checkActivities(true)
        launch()
        tap("打开 LSPosed")
        assertEquals("未找到 LSPosed 管理器", ShadowToast.getTextOfLatestToast())
        assertEquals(null, app.nextStartedActivity)

        val launcher = ComponentName("org.lsposed.manager", "org.lsposed.manager.Launcher")
        shadowOf(context.packageManager).apply {
            // Registering a MAIN/LAUNCHER activity for the manager package lets the fallback
            // launch intent resolve, so the tap starts that component and shows no toast.
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
        ShadowToast.reset()
        tap("打开 LSPosed")
        assertEquals(launcher, app.nextStartedActivity.component)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun copyDiagnosticsPutsTextOnClipboard() {
        launch()
        // Turning switch 2 off makes the diagnostics end with 开屏/封面/详情: false, so the copied text
        // follows the saved switches.
        switch(2).performScrollTo().performClick()
        tap("复制诊断信息")
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val text = clip.getItemAt(0).text.toString()
        // The text opens with the module name and version, the target line and the Android line.
        // It ends with five switch lines and has no trailing newline.
        assertTrue(text.startsWith("JM 广告净化 1.1.4\n目标: com.JMComic3.app 未安装\nAndroid: "))
        assertTrue(text.endsWith("总开关: true\n首页: true\n开屏/封面/详情: false\n影视/游戏: true\n详细日志: false"))
        assertEquals("诊断信息已复制", ShadowToast.getTextOfLatestToast())
        assertFalse(text.endsWith("\n"))
    }
}

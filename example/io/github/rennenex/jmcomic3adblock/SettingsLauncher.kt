/*
 * Example host: starts the real SettingsActivity under Robolectric, doing the device's part (the
 * screen and touches) and no more. It prints what the screen shows, then for each text in -Dtap
 * (comma separated) taps that row, or the switch of that row, and prints the screen again with the
 * toasts, the clipboard's text and the activities the tap started. Run it with the README's command.
 */
package io.github.rennenex.jmcomic3adblock

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun isSwitch(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.ToggleableState) != null

    private fun printScreen() {
        println("---- screen")
        for (node in nodes()) {
            texts(node).forEach { println(it) }
            if (isSwitch(node)) {
                val state = node.config[SemanticsProperties.ToggleableState]
                val enabled = !node.config.contains(SemanticsProperties.Disabled)
                println("  [switch ${state.name.lowercase()}, ${if (enabled) "enabled" else "disabled"}]")
            }
        }
    }

    /** Taps the clickable row holding [text], else the first switch after the text. */
    private fun tap(text: String) {
        val row = compose.onAllNodesWithText(text, substring = true).onFirst()
        if (SemanticsActions.OnClick in row.fetchSemanticsNode().config) {
            row.performScrollTo().performClick()
        } else {
            val all = nodes()
            val at = all.indexOfFirst { node -> texts(node).any { text in it } }
            compose.onAllNodes(isToggleable())[all.take(at).count(::isSwitch)].performScrollTo().performClick()
        }
        compose.waitForIdle()
    }

    @Test
    fun run() {
        ActivityScenario.launch(SettingsActivity::class.java)
        compose.waitForIdle()
        printScreen()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        for (text in System.getProperty("tap", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("==== tap: $text")
            ShadowToast.reset()
            tap(text)
            printScreen()
            if (ShadowToast.shownToastCount() > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            clipboard.primaryClip?.let { println("clipboard: ${it.getItemAt(0).text}") }
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                println("started: action=${started.action} data=${started.dataString} component=${started.component}")
            }
        }
    }
}

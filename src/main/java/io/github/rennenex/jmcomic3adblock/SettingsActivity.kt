/*
 * Builds the module's settings screen with Compose and Miuix widgets, plus helpers that act on the
 * target package. SettingsScreen loads one BlockConfig from Prefs into remembered state and draws
 * it through StatusCard and three ToggleRows. Every switch goes through the local save, which
 * replaces the whole config, writes it back with Prefs and shows a toast. The action rows call
 * private helpers that open the target's system app details, launch the hook manager, or copy a
 * diagnostics text built from the current state. Small shared pieces (section titles, cards, inset
 * dividers, glyph badges) keep all rows laid out the same way.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.basic.ArrowRight
import top.yukonga.miuix.kmp.theme.MiuixTheme

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Prefs.ensureTargetGrant(this)
        ConfigJobScheduler.schedule(this)
        setContent(content = SettingsAppContent)
    }
}

/**
 * Package name of the hooked app, used for the version lookup, the app-details URI, the status
 * line and the diagnostics text.
 */
private const val TARGET_PACKAGE = "com.JMComic3.app"

private const val LSPOSED_PACKAGE = "org.lsposed.manager"

/**
 * Explicit activity that openLsposed tries first, before it falls back to the package's launcher
 * intent.
 */
private const val LSPOSED_MAIN = "org.lsposed.manager.ui.activity.MainActivity"

/**
 * Shown in the footer and on the first diagnostics line; it is a fixed literal, not read from
 * package info.
 */
private const val MODULE_VERSION = "1.1.4"

/**
 * Accent colours passed as tone to GlyphBadge and BoxDot; ToneGrey marks the switched-off state.
 */
private val ToneBlue = Color(0xFF3482FF)

private val ToneGreen = Color(0xFF22C55E)

private val ToneOrange = Color(0xFFFF6900)

private val TonePurple = Color(0xFF8B5CF6)

private val ToneTeal = Color(0xFF14B8A6)

private val ToneGrey = Color(0xFF8E8E93)

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    // Prefs.load runs only on the first composition, and afterwards the screen reads state alone.
    // The UI and the stored prefs stay in step only because every change goes through save.
    val state = remember { mutableStateOf(Prefs.load(context)) }
    // Computed once while the screen stays composed, so installing or updating the target does not
    // refresh the subtitle or the diagnostics until the screen is recreated.
    val targetVersion = remember { targetVersionName(context) }
    val scrollBehavior = MiuixScrollBehavior()

    // Sets state before persisting, so the switches redraw at once even though the write and toast
    // follow. The toast tells the user the change applies only after the target is force-stopped.
    fun save(config: BlockConfig) {
        state.value = config
        Prefs.save(context, config)
        Toast.makeText(context, "已保存，强制停止 JMComic3 后生效", Toast.LENGTH_SHORT).show()
    }

    // The content Column feeds its scroll into scrollBehavior's nested connection, so the top bar
    // can collapse while the settings list scrolls.
    Scaffold(
        topBar = {
            TopAppBar(
                title = "广告拦截",
                color = MiuixTheme.colorScheme.background,
                subtitle = "JMComic3 $targetVersion · LSPosed",
                scrollBehavior = scrollBehavior,
            )
        },
        containerColor = MiuixTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .nestedScroll(scrollBehavior.nestedScrollConnection)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // Each callback copies state.value at the moment of the change, so only one field is
            // replaced. For example, copy(enabled = false) keeps blockHome, blockPages and
            // blockMedia as they were, and turning the switch back on restores them.
            StatusCard(
                config = state.value,
                onEnabledChange = { save(state.value.copy(enabled = it)) },
            )

            SectionTitle("拦截范围")

            SettingsCard {
                // enabled follows the master switch, so with it off the row stays visible with its
                // stored checked value but is greyed and cannot be toggled.
                ToggleRow(
                    glyph = SettingsGlyph.Home,
                    tone = ToneBlue,
                    title = "首页信息流",
                    summary = "接管 ad_content_all，清空推荐位与首页广告数据",
                    checked = state.value.blockHome,
                    enabled = state.value.enabled,
                    onCheckedChange = { save(state.value.copy(blockHome = it)) },
                )
                ItemDivider()
                ToggleRow(
                    glyph = SettingsGlyph.Layers,
                    tone = TonePurple,
                    title = "开屏 / 封面 / 详情页",
                    summary = "接管 advertise_all，返回空数据壳，避免页面读取广告字段时出错",
                    checked = state.value.blockPages,
                    enabled = state.value.enabled,
                    onCheckedChange = { save(state.value.copy(blockPages = it)) },
                )
                ItemDivider()
                ToggleRow(
                    glyph = SettingsGlyph.Play,
                    tone = ToneGreen,
                    title = "影视 / 游戏横幅",
                    summary = "接管旧版 advertise、ad_content 接口中的 banner 数据",
                    checked = state.value.blockMedia,
                    enabled = state.value.enabled,
                    onCheckedChange = { save(state.value.copy(blockMedia = it)) },
                )
            }

            SectionTitle("工具")

            SettingsCard {
                // Opens the target's system details page, where the user can force-stop it so the
                // saved switches take effect on the next launch.
                ActionRow(
                    glyph = SettingsGlyph.Update,
                    tone = ToneOrange,
                    title = "应用信息（强制停止）",
                    summary = "修改开关后在这里停止 JMComic3，再重新打开",
                    onClick = { openAppInfo(context) },
                )
                ItemDivider()
                ActionRow(
                    glyph = SettingsGlyph.Shield,
                    tone = ToneBlue,
                    title = "打开 LSPosed",
                    summary = "确认模块已启用，并勾选 com.JMComic3.app 作用域",
                    onClick = { openLsposed(context) },
                )
                ItemDivider()
                // Sends the state and the version string captured when the screen was composed,
                // not fresh lookups.
                ActionRow(
                    glyph = SettingsGlyph.File,
                    tone = ToneTeal,
                    title = "复制诊断信息",
                    summary = "模块版本、目标版本与当前拦截开关",
                    onClick = { copyDiagnostics(context, state.value, targetVersion) },
                )
            }

            SectionTitle("说明")

            Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 18.dp) {
                SettingsIntroCardContent()
            }

            Spacer(Modifier.height(20.dp))

            Text(
                text = "JM 广告净化 $MODULE_VERSION · Kotlin + Miuix",
                modifier = Modifier.fillMaxWidth(),
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(36.dp))
        }
    }
}

@Composable
private fun StatusCard(config: BlockConfig, onEnabledChange: (Boolean) -> Unit) {
    // The same enabled flag drives the badge colour, the headline, the hint and the status dot, so
    // the card changes as a whole.
    val tone = if (config.enabled) ToneBlue else ToneGrey
    Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 22.dp) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                GlyphBadge(
                    glyph = SettingsGlyph.Shield,
                    tint = tone,
                    badgeSize = 48.dp,
                    iconSize = 27.dp,
                )
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (config.enabled) "广告拦截已开启" else "广告拦截已关闭",
                        color = MiuixTheme.colorScheme.onSurface,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (config.enabled) "下次启动 JMComic3 时接管广告接口" else "JMComic3 将恢复原始广告请求",
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The card holds no state of its own; the new value goes straight to
                // onEnabledChange, which saves it and so recomposes this card.
                Switch(checked = config.enabled, onCheckedChange = onEnabledChange)
            }
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = MiuixTheme.colorScheme.dividerLine)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A green dot when blocking is on, grey when it is off.
                BoxDot(if (config.enabled) ToneGreen else ToneGrey)
                Spacer(Modifier.width(7.dp))
                Text(
                    text = "LSPosed API 102 · 作用域 $TARGET_PACKAGE",
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun BoxDot(color: Color) {
    // The order size, then clip, then background matters: the colour is drawn inside the circular
    // clip, so the spacer shows as an 8 dp round dot.
    Spacer(
        modifier = Modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(color),
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 8.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // Wraps rows in a full-width rounded card, stacked vertically in the order they are emitted.
    Card(modifier = Modifier.fillMaxWidth(), cornerRadius = 18.dp) {
        Column(content = content)
    }
}

@Composable
private fun ItemDivider() {
    // The 64 dp start inset keeps the divider clear of the glyph column, so it lines up under the
    // text rather than the badge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp, end = 16.dp),
        color = MiuixTheme.colorScheme.dividerLine,
    )
}

@Composable
private fun ToggleRow(
    glyph: SettingsGlyph,
    tone: Color,
    title: String,
    summary: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphBadge(glyph, tone)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Only the title dims when disabled; the summary keeps its colour.
            Text(
                text = title,
                color = if (enabled) MiuixTheme.colorScheme.onSurface else MiuixTheme.colorScheme.disabledOnSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(3.dp))
            // The summary is capped at two lines and ends with an ellipsis when it is longer.
            Text(
                text = summary,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Passing enabled makes the switch ignore taps while the master switch is off.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

@Composable
private fun ActionRow(
    glyph: SettingsGlyph,
    tone: Color,
    title: String,
    summary: String,
    onClick: () -> Unit,
) {
    // clickable is applied before padding, so the whole padded row is the touch target, not just
    // its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphBadge(glyph, tone)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = MiuixTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = summary,
                color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // A decorative chevron with no content description, since the row's title already labels
        // the action.
        Icon(
            imageVector = MiuixIcons.Basic.ArrowRight,
            contentDescription = null,
            modifier = Modifier
                .width(9.dp)
                .height(15.dp),
            tint = MiuixTheme.colorScheme.onSurfaceVariantActions,
        )
    }
}

/**
 * Returns the target's versionName, or a not-installed label. runCatching absorbs the lookup
 * failure when the package is absent, and a null or blank versionName also gives the label. For
 * example, versionName "" becomes the label, not an empty subtitle.
 */
private fun targetVersionName(context: Context): String {
    val version = runCatching {
        context.packageManager.getPackageInfo(TARGET_PACKAGE, 0).versionName
    }.getOrNull()
    return version?.takeIf { it.isNotBlank() } ?: "未安装"
}

private fun openAppInfo(context: Context) {
    // The package: URI selects the target's details page. NEW_TASK is added because the given
    // context need not be an Activity.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:$TARGET_PACKAGE")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If no activity can handle the intent, the exception is caught and a toast is shown, so the
    // tap cannot crash the screen.
    runCatching { context.startActivity(intent) }
        .onFailure { Toast.makeText(context, "无法打开应用信息", Toast.LENGTH_SHORT).show() }
}

private fun openLsposed(context: Context) {
    // First attempt: launch the manager's main activity directly by its explicit component.
    val manager = Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
        component = ComponentName(LSPOSED_PACKAGE, LSPOSED_MAIN)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Returns at once on success, so the fallback is never tried after a working explicit launch.
    val opened = runCatching { context.startActivity(manager) }.isSuccess
    if (opened) return

    // Fall back to the manager's launcher entry when the explicit activity can't be started.
    val fallback = context.packageManager.getLaunchIntentForPackage(LSPOSED_PACKAGE)
    // Null when the package has no launch intent, and false when starting it throws; both cases
    // end in false.
    val fallbackOpened = fallback
        ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ?.let { runCatching { context.startActivity(it) }.isSuccess }
        ?: false

    // The not-found toast appears only after both launch attempts have failed.
    if (!fallbackOpened) {
        Toast.makeText(context, "未找到 LSPosed 管理器", Toast.LENGTH_SHORT).show()
    }
}

private fun copyDiagnostics(
    context: Context,
    state: BlockConfig,
    targetVersion: String,
) {
    // One key: value line per fact: module version, target and its version, Android release and
    // API level, then each BlockConfig flag. The last line uses append, so the text has no
    // trailing newline.
    val text = buildString {
        appendLine("JM 广告净化 $MODULE_VERSION")
        appendLine("目标: $TARGET_PACKAGE $targetVersion")
        appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("总开关: ${state.enabled}")
        appendLine("首页: ${state.blockHome}")
        appendLine("开屏/封面/详情: ${state.blockPages}")
        appendLine("影视/游戏: ${state.blockMedia}")
        append("详细日志: ${state.verbose}")
    }
    // Gets the system clipboard service and casts it to ClipboardManager.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the current primary clip with the plain text under a fixed label, and then the
    // toast confirms the copy.
    clipboard.setPrimaryClip(ClipData.newPlainText("JM 广告净化", text))
    Toast.makeText(context, "诊断信息已复制", Toast.LENGTH_SHORT).show()
}

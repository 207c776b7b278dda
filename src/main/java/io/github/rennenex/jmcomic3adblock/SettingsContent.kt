/*
 * Holds the composable roots of the settings UI: a Miuix theme wrapper around SettingsScreen, and
 * the text body of its intro card.
 */
package io.github.rennenex.jmcomic3adblock

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/**
 * Picks the dark or light colour scheme from the system dark-theme setting, overriding the listed
 * slots, then draws SettingsScreen inside it. Colours the screen reads from MiuixTheme.colorScheme
 * come from this choice.
 */
val SettingsAppContent: @Composable () -> Unit = {
    MiuixTheme(
        colors = if (isSystemInDarkTheme()) darkColorScheme(
            primary = Color(0xFF4C9BFF),
            primaryVariant = Color(0xFF3482FF),
            secondaryVariant = Color(0xFF2C2C2E),
            onSecondaryVariant = Color(0xFFF4F4F5),
            background = Color(0xFF0B0B0D),
            onBackground = Color(0xFFF4F4F5),
            surface = Color(0xFF0B0B0D),
            onSurface = Color(0xFFF4F4F5),
            onSurfaceVariantSummary = Color(0xFFA6A6AD),
            surfaceContainer = Color(0xFF1C1C1E),
            dividerLine = Color(0xFF2C2C2E),
        ) else lightColorScheme(
            primary = Color(0xFF3482FF),
            primaryVariant = Color(0xFF2B6FE0),
            secondaryVariant = Color(0xFFFFFFFF),
            onSecondaryVariant = Color(0xFF191919),
            background = Color(0xFFF5F5F7),
            onBackground = Color(0xFF191919),
            surface = Color(0xFFF5F5F7),
            onSurface = Color(0xFF191919),
            onSurfaceVariantSummary = Color(0xFF7A7A80),
            surfaceContainer = Color(0xFFFFFFFF),
            dividerLine = Color(0xFFE8E8ED),
        ),
        content = {
            SettingsScreen()
        },
    )
}

/**
 * Declared as a ColumnScope extension so SettingsScreen can place it straight inside its intro
 * Card. The padding sits on the Text itself and gives the card its 18 dp inner margin.
 */
val SettingsIntroCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "模块使用 document-start 脚本在页面加载前清空广告缓存，并把四个广告接口替换成空的 AES 响应，不依赖删除 iframe。\n\n首次使用：在 LSPosed 中启用“JM 广告净化”，勾选 com.JMComic3.app，然后强制停止 JMComic3 再打开。若页面出现异常，请关闭总开关并重启目标应用。",
        modifier = Modifier.padding(18.dp),
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

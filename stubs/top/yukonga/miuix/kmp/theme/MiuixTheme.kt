// Stand-in for the Miuix theme (top.yukonga.miuix.kmp, not served by the registry): only the members
// this project calls, handing on to androidx.compose material3 for the real work.
package top.yukonga.miuix.kmp.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Supplies a color set to composed content: MiuixTheme publishes it through a static composition
 * local that MiuixTheme.colorScheme reads back, and in this stub it also copies six of the colors
 * into a Material3 MaterialTheme, whereas the Miuix library styles its own components without
 * Material3.
 */
class Colors(
    val primary: Color,
    val primaryVariant: Color,
    val secondaryVariant: Color,
    val onSecondaryVariant: Color,
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val onSurfaceVariantSummary: Color,
    val surfaceContainer: Color,
    val dividerLine: Color,
    val disabledOnSurface: Color,
    val onSurfaceVariantActions: Color,
)

fun lightColorScheme(
    primary: Color, primaryVariant: Color, secondaryVariant: Color, onSecondaryVariant: Color,
    background: Color, onBackground: Color, surface: Color, onSurface: Color,
    onSurfaceVariantSummary: Color, surfaceContainer: Color, dividerLine: Color,
    disabledOnSurface: Color = Color(0xFFB8B8BD), onSurfaceVariantActions: Color = Color(0xFF8C8C91),
) = Colors(
    primary, primaryVariant, secondaryVariant, onSecondaryVariant, background, onBackground, surface, onSurface,
    onSurfaceVariantSummary, surfaceContainer, dividerLine, disabledOnSurface, onSurfaceVariantActions,
)

fun darkColorScheme(
    primary: Color, primaryVariant: Color, secondaryVariant: Color, onSecondaryVariant: Color,
    background: Color, onBackground: Color, surface: Color, onSurface: Color,
    onSurfaceVariantSummary: Color, surfaceContainer: Color, dividerLine: Color,
    disabledOnSurface: Color = Color(0xFF5A5A5F), onSurfaceVariantActions: Color = Color(0xFF8E8E93),
) = Colors(
    primary, primaryVariant, secondaryVariant, onSecondaryVariant, background, onBackground, surface, onSurface,
    onSurfaceVariantSummary, surfaceContainer, dividerLine, disabledOnSurface, onSurfaceVariantActions,
)

private val LocalColors = staticCompositionLocalOf<Colors> { error("MiuixTheme is not set") }

@Composable
fun MiuixTheme(colors: Colors, content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme.copy(
        primary = colors.primary,
        background = colors.background,
        onBackground = colors.onBackground,
        surface = colors.surface,
        onSurface = colors.onSurface,
        surfaceContainer = colors.surfaceContainer,
    )
    CompositionLocalProvider(LocalColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

object MiuixTheme {
    val colorScheme: Colors
        @Composable @ReadOnlyComposable get() = LocalColors.current
}

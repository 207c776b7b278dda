// Stand-in for the Miuix basic widgets (top.yukonga.miuix.kmp, not served by the registry): only the
// members this project calls, handing on to androidx.compose material3 for the real work.
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.theme.MiuixTheme
import androidx.compose.material3.Card as M3Card
import androidx.compose.material3.HorizontalDivider as M3HorizontalDivider
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.Scaffold as M3Scaffold
import androidx.compose.material3.Switch as M3Switch
import androidx.compose.material3.Text as M3Text

@Composable
fun Card(modifier: Modifier = Modifier, cornerRadius: Dp, content: @Composable ColumnScope.() -> Unit) =
    M3Card(
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        colors = CardDefaults.cardColors(containerColor = MiuixTheme.colorScheme.surfaceContainer),
        content = content,
    )

@Composable
fun HorizontalDivider(modifier: Modifier = Modifier, color: Color) = M3HorizontalDivider(modifier = modifier, color = color)

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color) =
    M3Icon(imageVector = imageVector, contentDescription = contentDescription, modifier = modifier, tint = tint)

@OptIn(ExperimentalMaterial3Api::class)
class ScrollBehavior internal constructor(internal val material: TopAppBarScrollBehavior) {
    val nestedScrollConnection: NestedScrollConnection get() = material.nestedScrollConnection
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiuixScrollBehavior(): ScrollBehavior = ScrollBehavior(TopAppBarDefaults.exitUntilCollapsedScrollBehavior())

@Composable
fun Scaffold(topBar: @Composable () -> Unit, containerColor: Color, content: @Composable (PaddingValues) -> Unit) =
    M3Scaffold(topBar = topBar, containerColor = containerColor, content = content)

@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, enabled: Boolean = true) =
    M3Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = MiuixTheme.colorScheme.primary,
            uncheckedTrackColor = MiuixTheme.colorScheme.dividerLine,
        ),
    )

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.onSurface,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) = M3Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = fontWeight,
    lineHeight = lineHeight, maxLines = maxLines, overflow = overflow,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBar(title: String, color: Color, subtitle: String, scrollBehavior: ScrollBehavior) =
    LargeTopAppBar(
        title = {
            Column {
                Text(text = title, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                Text(text = subtitle, color = MiuixTheme.colorScheme.onSurfaceVariantSummary, fontSize = 13.sp)
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = color, scrolledContainerColor = color),
        scrollBehavior = scrollBehavior.material,
    )

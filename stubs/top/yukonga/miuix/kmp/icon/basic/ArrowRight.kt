// Stand-in for the Miuix ArrowRight icon (top.yukonga.miuix.kmp, not served by the registry): hands
// on to the material icons' right arrow.
package top.yukonga.miuix.kmp.icon.basic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Basic.ArrowRight: ImageVector
    get() = Icons.AutoMirrored.Filled.KeyboardArrowRight

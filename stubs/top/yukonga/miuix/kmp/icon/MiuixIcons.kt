// Stand-in for the Miuix icon set (top.yukonga.miuix.kmp, not served by the registry): only the
// members this project calls.
package top.yukonga.miuix.kmp.icon

object MiuixIcons {
    object Basic
}

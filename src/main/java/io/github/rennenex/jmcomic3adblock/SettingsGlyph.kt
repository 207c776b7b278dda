/*
 * Names the glyphs that settings rows and badges choose their icons from.
 */
package io.github.rennenex.jmcomic3adblock

enum class SettingsGlyph {
    Shield,
    Play,
    Layers,
    Popup,
    Home,
    Feed,
    Sparkle,
    Update,
    File,
    Lock,
    Info,
}

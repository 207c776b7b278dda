/*
 * Switches read on every injection; each defaults to on except verbose.
 */
package io.github.rennenex.jmcomic3adblock

data class BlockConfig(
    val enabled: Boolean = true,
    val blockHome: Boolean = true,
    val blockPages: Boolean = true,
    val blockMedia: Boolean = true,
    val verbose: Boolean = false,
)

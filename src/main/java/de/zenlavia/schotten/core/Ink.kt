/*
 * Holds the game's fixed colours as ARGB Compose Color values.
 */
package de.zenlavia.schotten.core

import androidx.compose.ui.graphics.Color

/** The game's colours, by name. */
object Ink {
    val felt = Color(0xFF0E1C18)
    val feltTop = Color(0xFF17302A)
    /**
     * The alpha byte BD is below FF, so the panel is partly see-through over the felt.
     */
    val panel = Color(0xBD0F201B)
    val panelEdge = Color(0x47C6A05A)
    val gold = Color(0xFFC6A05A)
    val goldLight = Color(0xFFF0D59A)
    val text = Color(0xFFF1ECE0)
    val dim = Color(0xFF93A498)
    val bad = Color(0xFFE0705E)
    val good = Color(0xFF79C49A)
    val backdrop = Color(0xD4050C0A)

    /** The opponent's colour. */
    val theirs = Color(0xFF8E6FA8)
}

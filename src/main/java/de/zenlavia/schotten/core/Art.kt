package de.zenlavia.schotten.core

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Geladene Motive nach Namen. Fehlt ein Motiv, liefert get null.
 */
class Art(private val map: Map<String, ImageBitmap>) {
    /**
     * Unknown names return null rather than throwing.
     */
    operator fun get(name: String): ImageBitmap? = map[name]
    val size: Int get() = map.size
    fun has(name: String) = map.containsKey(name)
}

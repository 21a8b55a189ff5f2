/*
 * Focusable regions: head-row entries, stones and hand slots by index, plus one pass entry.
 */
package de.zenlavia.schotten.tv

/** One focusable region. */
sealed interface Target {
    data class Head(
        val index: Int,
    ) : Target

    data class Stone(
        val i: Int,
    ) : Target

    data class Hand(
        val slot: Int,
    ) : Target

    data object Pass : Target
}

package de.zenlavia.schotten.tv

/**
 * What the cursor has to walk over, in reading order.
 */
data class Board(
    val head: List<Target>,
    val stones: List<Target>,
    val hand: List<Target>,
    /** A card is chosen for placing. */
    val placing: Boolean,
) {
    /**
     * The order is header, then stones, then hand, which is the reading order the cursor follows.
     */
    val all: List<Target> = head + stones + hand
    fun has(t: Target) = t in all
}

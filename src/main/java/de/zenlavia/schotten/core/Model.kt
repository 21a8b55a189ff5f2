package de.zenlavia.schotten.core

/** The card's number from its clan and value, or null if it lacks either. */
val Card.index: Int? get() = clan?.let { c -> value?.let { v -> c * 9 + v } }

/** Name of a formation by its rank. */
fun formName(rank: Int) = when (rank) {
    // Higher rank is the stronger formation; any rank outside 2 to 5 falls to the lowest name.
    5 -> "Keil"
    4 -> "Phalanx"
    3 -> "Bataillon"
    2 -> "Scharmützel"
    else -> "Hilfstruppe"
}

package de.zenlavia.schotten.core

/**
 * Wertung einer Kartenreihe: Rang der Formation und Kartensumme.
 */
data class Formation(val rank: Int, val sum: Int)

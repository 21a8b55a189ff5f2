package de.zenlavia.schotten.tv

/** The overlay shown over the board, if any. */
internal enum class Overlay { NONE, RULES, LOG, CARDS, RESULT }

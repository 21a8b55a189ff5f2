package de.zenlavia.schotten.tv

/** The overlay shown over the board, if any. */
enum class Overlay { NONE, RULES, LOG, CARDS, RESULT }

package de.zenlavia.schotten.core

/** `phase` of the room. The server speaks in these words, so a typo here would match nothing and fail nowhere: worth spelling once. */
object Phase {
    /**
     * Compared as plain strings against GameState.phase.
     */
    const val PLAY = "play"
    const val ROUND_END = "roundEnd"
    const val MATCH_END = "matchEnd"
}

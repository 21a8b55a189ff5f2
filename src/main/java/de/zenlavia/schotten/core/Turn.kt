/*
 * Answers which click the current player may make; every check first requires active: game not
 * over, not waiting, and my turn.
 */
package de.zenlavia.schotten.core

/**
 * The rules for one click / Die Regeln für einen Klick.
 */
object Turn {

    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun active(s: GameState) = !s.over && !s.waiting && s.myTurn

    fun canPickHand(s: GameState) = active(s) && s.canPlay

    fun canPlayAt(s: GameState, stone: Int): Boolean {
        if (!active(s)) return false
        val st = s.stones.getOrNull(stone) ?: return false
        // A stone takes a card only while unclaimed and with fewer than three cards on your side;
        // a missing pile counts as empty.
        return st.claimed < 0 && st.cards.getOrNull(s.you).orEmpty().size < 3
    }

    fun canClaim(s: GameState, stone: Int) = active(s) && stone in s.claimable

    /**
     * Passing is allowed exactly when playing isn't.
     */
    fun canPass(s: GameState) = active(s) && !s.canPlay
}

package de.zenlavia.schotten.core

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Where cards sit on screen, as rectangles keyed by card id, so a card's
 * move from the hand to the board can be animated.
 */
class Geometry {
    /** Where each card sits in the hand, by card id. */
    val inHand = mutableStateMapOf<Int, Rect>()

    /** Where each card lands on the board, by card id. */
    val onBoard = mutableStateMapOf<Int, Rect>()

    /** Offset subtracted from both rectangles in [resolve]. */
    var origin = Offset.Zero

    /** Writes only when the rectangle changed, so re-reporting the same place changes no state. */
    fun mark(into: MutableMap<Int, Rect>, id: Int, r: Rect) {
        // Map writes notify Compose observers, so skipping equal rectangles avoids needless
        // recomposition.
        if (into[id] != r) into[id] = r
    }

    /**
     * Clears both maps, so every card must be measured again before it can animate.
     */
    fun forget() {
        inHand.clear(); onBoard.clear()
    }

    /**
     * Both ends of a card's flight, shifted by [origin] —
     * or [null] when the card's place on the board is not known yet.
     */
    fun resolve(id: Int): Pair<Rect, Rect>? {
        // Without a board target there is nothing to fly to, so no animation.
        val to = onBoard[id] ?: return null
        // A card not measured in the hand starts from just above the top edge.
        val from = inHand[id] ?: Rect(to.left, -to.height - 80f, to.right, -80f)
        // Both ends are shifted by the origin into the same frame.
        return from.translate(-origin.x, -origin.y) to to.translate(-origin.x, -origin.y)
    }
}

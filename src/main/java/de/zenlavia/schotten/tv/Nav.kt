package de.zenlavia.schotten.tv

import de.zenlavia.schotten.core.GameState
import de.zenlavia.schotten.core.Turn

internal object Nav {
  /**
   * Builds the focusable targets for the given state. The head row is always present;
   * stones and hand entries only appear while a game is running.
   */
  fun build(
      s: GameState?,
      selected: Int?,
  ): Board {
    val head = (0..4).map { Target.Head(it) }
    // Nothing beyond the head row while waiting or once the game is over.
    if (s == null || s.waiting || s.over) return Board(head, emptyList(), emptyList(), false)
    // Placing needs both a selected card and an active turn; a selection kept outside the player's
    // turn shows claimable stones instead.
    val placing = selected != null && Turn.active(s)
    // While placing, the stones a card can go to; otherwise the stones that can be claimed.
    val stones = s.stones.indices.filter { if (placing) Turn.canPlayAt(s, it) else Turn.canClaim(s, it) }.map(Target::Stone)
    // Pass takes precedence over the hand, so when passing is allowed the hand row holds only Pass
    // and no cards.
    val hand = when {
      Turn.canPass(s) -> listOf(Target.Pass)
      Turn.canPickHand(s) -> s.hand.indices.map(Target::Hand)
      else -> emptyList()
    }
    return Board(head, stones, hand, placing)
  }

  /**
   * The default focus: the first stone while placing, otherwise the first hand entry,
   * otherwise the first stone, or null if there is none.
   */
  fun primary(b: Board) = when {
    b.placing && b.stones.isNotEmpty() -> b.stones.first()
    b.hand.isNotEmpty() -> b.hand.first()
    b.stones.isNotEmpty() -> b.stones.first()
    else -> null
  }

  /**
   * Moves the focus one step from [from] in direction [dir] ('u', 'd', 'l' or 'r').
   * Returns null when there is nothing in that direction.
   */
  fun step(
      b: Board,
      from: Target,
      dir: Char,
  ): Target? = when (from) {
    is Target.Hand -> {
      // Hand and stone moves look up their position with indexOf on the current board; a target
      // missing from it yields -1, so 'd' lands on the first entry.
      when (dir) {
        'd' -> b.hand.getOrNull(b.hand.indexOf(from) + 1)
        'r' -> b.stones.firstOrNull()
        'u' -> b.hand.getOrNull(b.hand.indexOf(from) - 1) ?: b.head.firstOrNull()
        else -> null
      }
    }
    is Target.Stone -> {
      // Moving left off the first stone goes to the hand column; 'u' from any stone always goes to
      // the first head entry.
      when (dir) {
        'l' -> b.stones.getOrNull(b.stones.indexOf(from) - 1) ?: b.hand.firstOrNull()
        'r' -> b.stones.getOrNull(b.stones.indexOf(from) + 1)
        'u' -> b.head.firstOrNull()
        'd' -> null
        else -> null
      }
    }
    is Target.Head -> {
      // Head moves use the index directly, which matches list positions because the head row is
      // always indices 0 to 4.
      when (dir) {
        'l' -> b.head.getOrNull(from.index - 1)
        'r' -> b.head.getOrNull(from.index + 1)
        'd' -> primary(b)
        else -> null
      }
    }
    Target.Pass -> {
      when (dir) {
        'u' -> b.head.firstOrNull()
        'r' -> b.stones.firstOrNull()
        else -> null
      }
    }
  }
}

/*
 * Tests the pure game helpers without any server. It covers the Turn predicates, the GameState,
 * Stone and Card parsing defaults, form names, card index and art keys, and Geometry's flight
 * rectangles. `turnState` builds a nine-stone play state where it is seat 1's turn. Extra keys are
 * spliced in after the defaults, and the assertions show the later key wins (for example
 * "turn":0).
 */
package de.zenlavia.schotten.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Parses a JSON string into a GameState. The tv tests reuse it.
 */
fun gs(json: String) = GameState.from(JSONObject(json))

/** Nine stones; stone 0 holds [mine] of your cards, stone 1 is claimed, stone 2 has no piles. */
fun turnState(extra: String = "", mine: Int = 0) = gs(
    """{"phase":"play","you":1,"turn":1,"canPlay":true,"claimable":[4],$extra
    "stones":[{"cards":[[],[${List(mine) { """{"id":$it}""" }.joinToString(",")}]]},{"claimed":0},{}${""",{"cards":[[],[]]}""".repeat(6)}]}""",
)

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    // A turn is active only when all of these hold: the phase is "play", `turn` equals `you`, and
    // the state is not waiting. canPickHand is false once the server sends canPlay false.
    @Test fun turnIsActiveOnlyOnYourTurnWhilePlaying() {
        assertTrue(Turn.active(turnState()))
        assertFalse(Turn.active(turnState(""""turn":0,""")))
        assertFalse(Turn.active(turnState(""""waiting":true,""")))
        assertFalse(Turn.active(turnState(""""phase":"roundEnd",""")))
        assertFalse(Turn.canPickHand(turnState(""""canPlay":false,""")))
    }

    // Your side of stone 0 accepts a card with two cards on it but not with three. Stone 1 is
    // claimed, so it is refused. Stone 2, which has no "cards" key, counts as open. Index 9 is
    // past the nine stones. Any stone is refused when it is not your turn.
    @Test fun canPlayAtNeedsAnOpenStoneWithRoomOnYourSide() {
        assertTrue(Turn.canPlayAt(turnState(mine = 2), 0))
        assertFalse(Turn.canPlayAt(turnState(mine = 3), 0))
        assertFalse(Turn.canPlayAt(turnState(), 1))
        assertTrue(Turn.canPlayAt(turnState(), 2))
        assertFalse(Turn.canPlayAt(turnState(), 9))
        assertFalse(Turn.canPlayAt(turnState(""""turn":0,"""), 0))
    }

    // canClaim only checks the server's `claimable` list, here [4]. Passing needs both canPlay
    // false and your own turn.
    @Test fun claimAndPassFollowTheServer() {
        assertTrue(Turn.canClaim(turnState(), 4))
        assertFalse(Turn.canClaim(turnState(), 3))
        assertFalse(Turn.canPass(turnState()))
        assertTrue(Turn.canPass(turnState(""""canPlay":false,""")))
        assertFalse(Turn.canPass(turnState(""""canPlay":false,"turn":0,""")))
    }

    // Missing keys fall back to defaults: roundWon and winner are -1, target is 2, room is empty
    // and the lists are empty. A null entry in "forms" stays null instead of being skipped.
    @Test fun missingFieldsTakeTheirDefaults() {
        val s = gs("{}")
        assertEquals(listOf(-1, -1, 2), listOf(s.roundWon, s.winner, s.target))
        assertEquals("", s.room)
        assertTrue(s.stones.isEmpty() && s.hand.isEmpty() && s.claimable.isEmpty() && s.log.isEmpty())
        assertEquals(Stone(emptyList(), -1, emptyList()), Stone.from(JSONObject()))
        assertEquals(Stone(listOf(emptyList()), 1, listOf(null, Formation(4, 12))), Stone.from(JSONObject("""{"cards":[[]],"claimed":1,"forms":[null,{"rank":4,"sum":12}]}""")))
        // A card whose clan is null or missing is face down. It compares equal to Card(id, null,
        // null).
        val hidden = Card.from(JSONObject("""{"id":5,"clan":null}"""))
        assertEquals(Card(5, null, null), hidden)
        assertFalse(hidden.faceUp)
        assertTrue(Card.from(JSONObject("""{"id":5,"clan":2,"val":3}""")).faceUp)
    }

    // Ranks 1 and 0 both map to "Hilfstruppe". A card has an index only when both clan and value
    // are known. A card with no value maps to the shared back image key.
    @Test fun namesAndNumbersOfCards() {
        assertEquals(listOf("Keil", "Phalanx", "Bataillon", "Scharmützel", "Hilfstruppe", "Hilfstruppe"), listOf(5, 4, 3, 2, 1, 0).map(::formName))
        assertEquals(22, Card(1, 2, 4).index)
        assertNull(Card(1, null, 4).index)
        assertNull(Card(1, 2, null).index)
        assertEquals("card-cobalt-4", CardArt.key(Card(1, 1, 4)))
        assertEquals("card-charcoal-4", CardArt.key(Card(1, 9, 4)))
        assertEquals(CardArt.BACK, CardArt.key(Card(1, 1, null)))
    }

    // With only the board rectangle known, the start rectangle is the board rectangle moved up 620
    // px (400 → -220 and 540 → -80). Once a hand rectangle and an origin of (10, 20) are set, both
    // ends are shifted by minus the origin. `forget` clears both maps, so resolve returns null
    // again.
    @Test fun geometryResolvesBothEndsOfAFlight() {
        val geo = Geometry()
        assertNull(geo.resolve(1))
        geo.onBoard[1] = Rect(300f, 400f, 400f, 540f)
        assertEquals(Rect(300f, -220f, 400f, -80f) to Rect(300f, 400f, 400f, 540f), geo.resolve(1))
        geo.inHand[1] = Rect(0f, 0f, 100f, 140f)
        geo.origin = Offset(10f, 20f)
        assertEquals(Rect(-10f, -20f, 90f, 120f) to Rect(290f, 380f, 390f, 520f), geo.resolve(1))
        geo.forget()
        assertNull(geo.resolve(1))
    }
}

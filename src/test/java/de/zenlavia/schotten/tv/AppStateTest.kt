/*
 * Drives AppState directly with key codes and hand-built states. The client points at port 9,
 * where no server is started, so no answers from a server are needed. The tests cover moving
 * through the lobby rows and the room-code editor, how `refresh` moves or keeps the focus, how
 * `track` finds cards that are in flight, the order in which Back closes things, and the Nav board
 * and step rules. Joins are only recorded through the `onJoin` callback.
 */
package de.zenlavia.schotten.tv

import de.zenlavia.schotten.core.Card
import de.zenlavia.schotten.core.GameClient
import de.zenlavia.schotten.core.gs
import de.zenlavia.schotten.core.turnState
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    /**
     * A client built with the application context and an address with nothing started on it. Only
     * its local selection is used here.
     */
    private val client = GameClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9")
    private val app = AppState(client, MainScope())
    /**
     * Sends each key code to `onKey` in order, with no Android key events involved.
     */
    private fun keys(vararg keys: Int) = keys.forEach { app.onKey(it) }

    /** Your turn with a hand of three; stone 4 claimable. */
    private val turn = turnState(""""hand":[{"id":1},{"id":2},{"id":3}],""")

    /**
     * Four DOWN presses stop at row 2, so the lobby rows stop at the last one. OK on row 2 opens
     * the rules. Inside the editor, UP and DOWN change a character and RIGHT moves to the next
     * one. OK leaves the editor, and the join row then passes the edited code. The quick game,
     * joined first, passes an empty code.
     */
    @Test fun lobbyRowsAndTheCodeEditor() {
        val joined = ArrayList<String>()
        app.onJoin { joined += it }
        keys(UP, OK)
        keys(DOWN, DOWN, DOWN, DOWN)
        assertEquals(2, app.lobbyRow)
        keys(OK)
        assertEquals(Overlay.RULES, app.overlay)
        keys(OK, UP, RIGHT, RIGHT, OK)
        assertTrue(app.editingCode)
        keys(UP, RIGHT, DOWN, DOWN, RIGHT, UP)
        assertEquals("AAB9", String(app.code))
        keys(OK)
        assertFalse(app.editingCode)
        keys(RIGHT, RIGHT, OK)
        assertEquals(listOf("", "AAB9"), joined)
    }

    /**
     * `refresh` keeps a focus that still exists on the new board. It moves the focus when the
     * board changes: a selection moves it to the first stone, and the opponent's turn moves it to
     * the header. If the previous focus has no counterpart, the focus ends up null. A new play
     * state also closes the RESULT overlay.
     */
    @Test fun refreshKeepsTheCursorOrMovesItWhenTheTableChanges() {
        app.enterGame()
        app.refresh(turn, null)
        assertEquals(Target.Hand(0), app.focus)
        keys(DOWN)
        app.refresh(turn, null)
        assertEquals(Target.Hand(1), app.focus)
        app.refresh(turn, 1)
        assertEquals(Target.Stone(0), app.focus)
        keys(UP)
        val theirs = turnState(""""turn":0,""")
        app.refresh(theirs, null)
        assertEquals(Target.Head(0), app.focus)
        app.refresh(turn, null)
        keys(LEFT)
        app.refresh(theirs, null)
        assertNull(app.focus)
        app.overlay = Overlay.RESULT
        app.refresh(turn, null)
        assertEquals(Overlay.NONE, app.overlay)
    }

    /**
     * The first state of a round is only a baseline, so nothing flies. Ids 2 and 3 are new, so
     * they fly. Sending the same state again adds nothing. A new round resets the baseline, so
     * card 4 does not fly.
     */
    @Test fun trackFindsTheCardsAddedSinceTheLastStateOfTheRound() {
        // Builds a one-stone state for a given round, with the card lists written as JSON for seat
        // 0 and seat 1.
        val stone = { round: Int, mine: String, theirs: String -> gs("""{"round":$round,"stones":[{"cards":[[$mine],[$theirs]]}]}""") }
        app.track(stone(1, """{"id":1}""", ""))
        assertTrue(app.flying.isEmpty())
        app.track(stone(1, """{"id":1},{"id":2}""", """{"id":3}"""))
        assertEquals(listOf(Card(2, null, null), Card(3, null, null)), app.flying)
        assertEquals(setOf(2, 3), app.flyingIds)
        app.track(stone(1, """{"id":1},{"id":2}""", """{"id":3}"""))
        assertEquals(setOf(2, 3), app.flyingIds)
        app.track(stone(2, """{"id":1},{"id":2}""", """{"id":3},{"id":4}"""))
        assertTrue(app.flyingIds.isEmpty())
        app.flightsDone()
    }

    /**
     * Each Back press undoes one thing, in this order: the code editor, then the overlay, then the
     * selected card. The RESULT overlay is not closed by Back, and onBack returns false for it.
     */
    @Test fun backLeavesTheEditorThenAnOverlayThenThePickedCard() {
        app.editingCode = true
        app.overlay = Overlay.LOG
        client.select(2)
        assertTrue(app.onBack())
        assertFalse(app.editingCode)
        assertTrue(app.onBack())
        assertEquals(Overlay.NONE, app.overlay)
        assertTrue(app.onBack())
        assertNull(client.selected.value)
        app.overlay = Overlay.RESULT
        assertFalse(app.onBack())
        assertEquals(Overlay.RESULT, app.overlay)
    }

    /**
     * The five header targets are always there. With no state, or while waiting, nothing else is
     * offered. On your turn the stones are the claimable ones and the hand has one target per
     * card. With a card selected, every stone except the claimed stone 1 is offered. If you cannot
     * play, the hand is just Pass. It stays empty when it is not your turn.
     */
    @Test fun navBuildsWhatTheTurnOffers() {
        val head = (0..4).map { Target.Head(it) }
        assertEquals(Board(head, emptyList(), emptyList(), false), Nav.build(null, null))
        assertEquals(Board(head, emptyList(), emptyList(), false), Nav.build(turnState(""""waiting":true,"""), null))
        assertEquals(Board(head, listOf(Target.Stone(4)), (0..2).map { Target.Hand(it) }, false), Nav.build(turn, null))
        assertEquals((0..8).filter { it != 1 }.map { Target.Stone(it) }, Nav.build(turn, 0).stones)
        assertFalse(Nav.build(turnState(""""turn":0,"""), 0).placing)
        assertEquals(listOf(Target.Pass), Nav.build(turnState(""""canPlay":false,"hand":[{"id":1}],"""), null).hand)
        assertTrue(Nav.build(turnState(""""turn":0,"hand":[{"id":1}],"""), null).hand.isEmpty())
    }

    /**
     * `primary` prefers the first hand card, then the first stone. It returns null when only the
     * header is left. In these examples, `step` moves 'd' along the hand, 'r' from the hand to the
     * stones and 'l' back, and 'u' to the first header target. A step past an edge returns null.
     */
    @Test fun navPrimaryAndSteps() {
        val b = Nav.build(turn, null)
        assertEquals(Target.Hand(0), Nav.primary(b))
        assertEquals(Target.Stone(0), Nav.primary(Nav.build(turn, 0)))
        assertEquals(Target.Stone(4), Nav.primary(b.copy(hand = emptyList())))
        assertNull(Nav.primary(Nav.build(null, null)))
        assertEquals(Target.Hand(1), Nav.step(b, Target.Hand(0), 'd'))
        assertEquals(Target.Head(0), Nav.step(b, Target.Hand(0), 'u'))
        assertEquals(Target.Stone(4), Nav.step(b, Target.Hand(2), 'r'))
        assertEquals(Target.Hand(0), Nav.step(b, Target.Stone(4), 'l'))
        assertEquals(Target.Head(0), Nav.step(b, Target.Stone(4), 'u'))
        assertNull(Nav.step(b, Target.Stone(4), 'd'))
        assertNull(Nav.step(b, Target.Head(4), 'r'))
        assertEquals(Target.Head(3), Nav.step(b, Target.Head(4), 'l'))
        assertEquals(Target.Hand(0), Nav.step(b, Target.Head(2), 'd'))
        assertEquals(Target.Stone(4), Nav.step(b, Target.Pass, 'r'))
        assertEquals(Target.Head(0), Nav.step(b, Target.Pass, 'u'))
    }
}

/*
 * Runs MainActivity end to end under Robolectric, with native graphics on a 960×540 landscape TV
 * configuration. Before each test, a fresh GameServer with seed 1 is started, and its URL is saved
 * as the app's "server" setting. Keys are sent as real key events. `until` advances the main
 * looper while polling for up to ten seconds. An Opponent joins the app's room through Api and
 * follows its state stream. The helpers `dealt`, `play` and `fullStone` then build up a game from
 * the lobby.
 */
package de.zenlavia.schotten.tv

import android.net.http.HttpResponseCache
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.sun.net.httpserver.HttpServer
import de.zenlavia.schotten.core.Phase
import de.zenlavia.schotten.core.Turn
import de.zenlavia.schotten.core.formName
import de.zenlavia.schotten.stubs.GameServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    /**
     * The rule does not launch an activity, because each test launches MainActivity itself through
     * `launch`.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    /**
     * `startServer` also points the saved "server" setting at the new port.
     */
    @Before fun start() { server = startServer() }
    @After fun stop() = server.stop(0)

    /** Waits while the app runs: the main looper's clock follows real time. */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) {
        // The main looper is paused under Robolectric. Advancing it 50 ms per poll lets delayed
        // main-thread work, such as network callbacks and retries, run while the test waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        check()
    }

    /**
     * Waits for Compose to settle after each key, so the next key acts on the updated screen.
     */
    private fun MainActivity.keys(vararg keys: Int) = keys.forEach { press(it); compose.waitForIdle() }

    /** Quick game, then the opponent takes the second seat; the app (seat 0) is to move. */
    private fun MainActivity.dealt(): Opponent {
        // OK on the first lobby row starts a quick game. The room code the app saves is then used
        // to seat the opponent.
        keys(OK)
        until { app.inGame && compose.shows("Warte auf die zweite Person", substring = true) }
        val opponent = Opponent(server, prefs().getString("room", "")!!)
        // A non-empty hand shows that the deal has reached the app and that it is the app's turn.
        until { app.board.hand.isNotEmpty() }
        return opponent
    }

    /** Picks the first hand card and plays it to the first stone offered. */
    private fun MainActivity.play() {
        // First OK picks the card and the board switches to placing. Second OK plays it to the
        // focused stone. An empty hand shows the play has left the app.
        until { app.focus == Target.Hand(0) }
        keys(OK)
        until { app.board.placing && app.focus is Target.Stone }
        keys(OK)
        until { app.board.hand.isEmpty() }
    }

    /** Both sides of stone 1 full: with seed 1, the app's side wins it. */
    private fun MainActivity.fullStone(opponent: Opponent) = repeat(3) { play(); opponent.play(0) }

    /**
     * Besides the lobby texts, this checks that the "Regeln" row is shorter than "Beitreten", that
     * the window keeps the screen on, and that an HTTP response cache is installed.
     */
    @Test fun startShowsTheLobby() {
        val activity = launch()
        for (text in listOf("SCHOTTEN TOTTEN", "Schnelles Spiel", "Beitreten", "Regeln", "▲▼ wählen · ◀▶ im Raumcode · OK bestätigen")) {
            assertTrue(text, compose.shows(text))
        }
        val height = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().first().size.height }
        assertTrue(height("Regeln") < height("Beitreten"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertNotNull(HttpResponseCache.getInstalled())
        assertEquals("Schotten", activity.getString(R.string.app_name))
    }

    /**
     * The server is stopped before launch, so the first image load fails and the loading notice
     * stays visible. A new stub on the same port lets the app's later retries finish.
     */
    @Test fun cardArtIsFetchedAgainUntilAllIsThere() {
        val port = server.address.port
        server.stop(0)
        val activity = launch()
        assertTrue(compose.shows("Kartenbilder werden geladen…"))
        server = GameServer(1).start(port)
        until { !compose.shows("Kartenbilder werden geladen…") }
        assertTrue(activity.app.artReady)
    }

    @Test fun quickGameSeatsYouAtTheTable() {
        val activity = launch()
        activity.keys(OK)
        compose.waitFor("Warte auf die zweite Person — Raumcode", substring = true)
        assertTrue(activity.app.inGame)
    }

    /**
     * For each character, UP is pressed as many times as that character's position in CODE_CHARS,
     * and RIGHT moves on after each of the first three. This assumes every slot starts at the
     * first character.
     */
    @Test fun joinByRoomCodeSeatsYouInThatRoom() {
        val first = Opponent(server, "")
        val room = first.seat.room
        val activity = launch()
        activity.keys(DOWN, OK)
        room.forEachIndexed { i, ch ->
            repeat(Turn.CODE_CHARS.indexOf(ch)) { activity.keys(UP) }
            if (i < 3) activity.keys(RIGHT)
        }
        activity.keys(OK, RIGHT, OK)
        until { activity.app.inGame }
        compose.waitFor("·  Raum $room  ·  Runde 1", substring = true)
        assertEquals("Gegner", first.state?.names?.get(0))
    }

    /**
     * Two opponents fill the room, then the saved "room" prefills the code. The join attempt shows
     * the server's "room full" text and leaves the app in the lobby.
     */
    @Test fun savedRoomPrefillsTheCodeAndAFullRoomShowsTheServersMessage() {
        val first = Opponent(server, "")
        Opponent(server, first.seat.room)
        prefs().edit().putString("room", first.seat.room).commit()
        val activity = launch()
        assertEquals(first.seat.room, String(activity.app.code))
        activity.keys(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, OK)
        compose.waitFor("Der Raum ${first.seat.room} ist schon voll.")
        assertFalse(activity.app.inGame)
    }

    /**
     * The rules open from lobby row 2, and at the table from the fifth header target, Head(4).
     */
    @Test fun rulesSheetOpensFromTheLobbyAndTheTable() {
        val activity = launch()
        activity.keys(DOWN, DOWN, OK)
        assertTrue(compose.shows("Schotten Totten — Spielregeln"))
        activity.keys(OK)
        assertFalse(compose.shows("Schotten Totten — Spielregeln"))
        activity.keys(UP, UP)
        activity.dealt()
        activity.keys(UP, RIGHT, RIGHT, RIGHT, RIGHT)
        assertEquals(Target.Head(4), activity.app.focus)
        activity.keys(OK)
        assertTrue(compose.shows("Schotten Totten — Spielregeln"))
    }

    /**
     * After three full exchanges on the first stone, both sides have a formation. Each one is
     * shown as its form name and sum.
     */
    @Test fun tableShowsOpponentScoreStonesAndHand() {
        val activity = launch()
        val opponent = activity.dealt()
        for (text in listOf("Gegner", "6 Karten", "0 : 0", "Stapel 42", "Motiv: Schotten", "Steine: Hand", "Karten", "Verlauf", "Regeln", "Du bist am Zug — wähle eine Handkarte.", "◀▶ Karte · ▲▼ Reihe · OK wählen")) {
            assertTrue(text, compose.shows(text))
        }
        assertTrue(compose.shows("Runde 1", substring = true))
        (1..9).forEach { assertTrue(compose.shows("$it")) }
        assertEquals(6, activity.app.board.hand.size)
        activity.fullStone(opponent)
        until { opponent.state?.stones?.get(0)?.forms?.all { it != null } == true }
        opponent.state!!.stones[0].forms.forEach { compose.waitFor("${formName(it!!.rank)} ${it.sum}") }
    }

    /**
     * Trace: DOWN moves from Hand(0) to Hand(1). Two UPs reach Head(0). RIGHT then DOWN returns to
     * Hand(0). After OK picks the card, RIGHT reaches Stone(1).
     */
    @Test fun dpadMovesOverHeaderHandAndStones() {
        val activity = launch()
        activity.dealt()
        activity.keys(DOWN)
        assertEquals(Target.Hand(1), activity.app.focus)
        activity.keys(UP, UP)
        assertEquals(Target.Head(0), activity.app.focus)
        activity.keys(RIGHT, DOWN)
        assertEquals(Target.Hand(0), activity.app.focus)
        activity.keys(OK, RIGHT)
        assertEquals(Target.Stone(1), activity.app.focus)
    }

    /**
     * A picked card offers all nine empty stones. Back puts it down, and so does OK, LEFT, OK.
     * After either one, the focus is on Hand(0).
     */
    @Test fun pickedCardOffersItsStonesAndIsSetDownAgain() {
        val activity = launch()
        activity.dealt()
        activity.keys(OK)
        compose.waitFor("An welchen Stein?")
        assertEquals((0..8).map { Target.Stone(it) }, activity.app.board.stones)
        activity.keys(BACK)
        until { !activity.app.board.placing }
        activity.keys(OK, LEFT, OK)
        until { !activity.app.board.placing }
        assertEquals(Target.Hand(0), activity.app.focus)
    }

    /**
     * The Compose clock is paused, so the flight stays unfinished while `flying` is read. `press`
     * is used instead of `keys` so the test does not wait for idle while the clock is paused.
     */
    @Test fun playedCardFliesToItsStone() {
        val activity = launch()
        val opponent = activity.dealt()
        activity.keys(OK)
        until { activity.app.focus == Target.Stone(0) }
        compose.mainClock.autoAdvance = false
        activity.press(OK)
        until { activity.app.flying.isNotEmpty() }
        val card = activity.app.flying.single()
        assertEquals(setOf(card.id), activity.app.flyingIds)
        compose.mainClock.autoAdvance = true
        until { activity.app.flying.isEmpty() }
        until { opponent.state?.stones?.get(0)?.cards?.get(0) == listOf(card) }
    }

    /**
     * After the full stone, the claimable Stone(0) is the only stone offered. RIGHT moves there
     * from the hand and OK claims it for seat 0.
     */
    @Test fun claimableStoneIsClaimed() {
        val activity = launch()
        val opponent = activity.dealt()
        activity.fullStone(opponent)
        until { activity.app.board.stones == listOf(Target.Stone(0)) }
        compose.waitFor("Du bist am Zug. 1 Stein steht zum Nehmen bereit.")
        activity.keys(RIGHT, OK)
        until { opponent.state?.stones?.get(0)?.claimed == 0 }
    }

    /**
     * The second header target switches claiming from "Hand" to "auto". The first stone is then
     * taken with no claim key pressed.
     */
    @Test fun autoClaimTakesTheClaimableStone() {
        val activity = launch()
        val opponent = activity.dealt()
        activity.keys(UP, RIGHT, OK)
        compose.waitFor("Steine: auto")
        activity.keys(DOWN)
        activity.fullStone(opponent)
        until { opponent.state?.stones?.get(0)?.claimed == 0 }
    }

    /**
     * 27 plays per side, with the opponent playing to stone `it / 3`, fill all nine stones three
     * cards each. The app then only has Pass. Both passes end the round as a draw. The app's OK
     * marks it ready, and the opponent's "ready" starts round 2.
     */
    @Test fun passingTwiceEndsTheRoundAndReadyStartsTheNext() {
        val activity = launch()
        val opponent = activity.dealt()
        repeat(27) { activity.play(); opponent.play(it / 3) }
        until { activity.app.board.hand == listOf(Target.Pass) }
        compose.waitFor("Passen")
        compose.waitFor("Du kannst nichts mehr legen — passen.")
        activity.keys(OK)
        until { opponent.state?.let { Turn.canPass(it) } == true }
        opponent.act("pass")
        until { activity.app.overlay == Overlay.RESULT }
        compose.waitFor("Runde unentschieden")
        assertTrue(compose.shows("Steine 0 : 0  ·  Runden 0 : 0 (bis 2)"))
        activity.keys(OK)
        until { opponent.state?.ready == listOf(true, false) }
        opponent.act("ready")
        until { opponent.state?.phase == Phase.PLAY && activity.app.overlay == Overlay.NONE }
        assertEquals(2, opponent.state?.round)
    }

    /**
     * The first header target cycles the edition. The choice is saved as "set", and a newly
     * launched activity reads it back.
     */
    @Test fun editionIsCycledAndKept() {
        val activity = launch()
        activity.keys(OK)
        compose.waitFor("Warte auf die zweite Person", substring = true)
        activity.keys(UP, OK)
        compose.waitFor("Motiv: Pfannkuchen")
        assertEquals("pancake-heist", prefs().getString("set", null))
        until { activity.app.artReady }
        assertEquals("Pfannkuchen", launch().app.setName)
    }

    /**
     * The third header target opens the cards overlay. OK closes it again.
     */
    @Test fun cardsOverlayShowsWhatIsStillOut() {
        val activity = launch()
        activity.dealt()
        activity.keys(UP, RIGHT, RIGHT, OK)
        assertEquals(Overlay.CARDS, activity.app.overlay)
        assertTrue(compose.shows("Was noch draußen ist"))
        assertTrue(compose.shows("crimson"))
        activity.keys(OK)
        assertFalse(compose.shows("Was noch draußen ist"))
    }

    /**
     * The fourth header target opens the log. "Runde 1 beginnt." is drawn higher than the earlier
     * seating entry, so the newest entry comes first.
     */
    @Test fun logOverlayShowsTheNewestFirst() {
        val activity = launch()
        activity.dealt()
        activity.keys(UP, RIGHT, RIGHT, RIGHT, OK)
        assertEquals(Overlay.LOG, activity.app.overlay)
        val top = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().single().boundsInRoot.top }
        assertTrue(top("Runde 1 beginnt.") < top("Spieler 1 setzt sich."))
    }

    /**
     * The first Back closes the rules overlay and keeps the activity open. The second Back
     * finishes it.
     */
    @Test fun backClosesTheOverlayThenLeavesTheApp() {
        val activity = launch()
        activity.keys(DOWN, DOWN, OK)
        activity.keys(BACK)
        assertEquals(Overlay.NONE, activity.app.overlay)
        assertFalse(activity.isFinishing)
        activity.keys(BACK)
        assertTrue(activity.isFinishing)
    }
}

package de.zenlavia.schotten.tv

import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.zenlavia.schotten.core.Card
import de.zenlavia.schotten.core.CardArt
import de.zenlavia.schotten.core.GameClient
import de.zenlavia.schotten.core.GameState
import de.zenlavia.schotten.core.Geometry
import de.zenlavia.schotten.core.Turn
import kotlinx.coroutines.CoroutineScope

/**
 * UI-side logic: D-pad navigation, which menu is showing, and watching the
 * state for things worth animating.
 */
class AppState(
    private val client: GameClient,
    private val scope: CoroutineScope,
) {
    /** Invoked when the first header item on the table is activated. */
    private var nextSet: (() -> Unit)? = null

    /** Invoked when a join is submitted; gets the typed code (`""` from the first lobby row). */
    private var onJoin: ((String) -> Unit)? = null

    // Where we are.
    var inGame by mutableStateOf(false); private set
    var overlay by mutableStateOf(Overlay.NONE)

    // Where the cursor is.
    var focus by mutableStateOf<Target?>(null); private set

    // Lobby cursor: Up/Down picks the row; Left/Right only moves within row 1.
    var lobbyRow by mutableStateOf(0)
    var lobbyCol by mutableStateOf(0)
    private val lobbyRows get() = 3

    // The four-letter code, composed cell by cell.
    var editingCode by mutableStateOf(false)
    var code by mutableStateOf(charArrayOf('A', 'A', 'A', 'A'))
    var joining by mutableStateOf(false)
    var joinError by mutableStateOf<String?>(null)

    /** Whether the card art has loaded. */
    var artReady by mutableStateOf(false)

    /** Claim every stone as soon as it becomes claimable. */
    var autoClaim by mutableStateOf(false)

    /** Name of the current card set. */
    var setName by mutableStateOf(CardArt.SETS.first().name)

    fun onNextSet(f: () -> Unit) {
        nextSet = f
    }

    // Set while an auto-claim is being sent (see [maybeAutoClaim]).
    private var autoBusy = false

    // What the table currently offers to the cursor.
    var board by mutableStateOf(Board(emptyList(), emptyList(), emptyList(), false))
        private set

    /** Remembered positions for card flights; forgotten when the round changes. */
    val geo = Geometry()

    /** Joined target list from the last refresh, to detect layout changes. */
    private var lastSignature = ""

    /** The previous snapshot, kept only long enough to see what was just dealt. */
    private var seen: GameState? = null

    /** What is flying right now, and which slots must stay empty until it lands. */
    var flying by mutableStateOf<List<Card>>(emptyList()); private set
    var flyingIds by mutableStateOf<Set<Int>>(emptySet()); private set

    /**
     * Works out which cards were added to the stones since the last snapshot
     * of the same round.
     */
    fun track(next: GameState) {
        val prev = seen
        seen = next
        // A new round, or the first snapshot, resets the flights.
        if (prev == null || prev.round != next.round) {
            geo.forget()
            flying = emptyList()
            flyingIds = emptySet()
            return
        }
        val added = ArrayList<Card>()
        for (p in next.stones.indices) for (s in 0..1) {
            // A stone or side missing from the previous snapshot counts as empty, so all its cards
            // count as new.
            val from = prev.stones.getOrNull(p)?.cards?.getOrNull(s).orEmpty()
            val to = next.stones[p].cards.getOrNull(s).orEmpty()
            // Only growth counts: cards beyond the old count are the new ones. A shrunk or
            // unchanged side adds nothing.
            if (to.size > from.size) added += to.drop(from.size)
        }
        if (added.isNotEmpty()) {
            // When nothing was added, the current flight is kept rather than cleared.
            flying = added
            flyingIds = added.mapTo(LinkedHashSet()) { it.id }
        }
    }

    /** Called after the flight has played, so it does not replay on the next change. */
    fun flightsDone() {
        flying = emptyList()
        flyingIds = emptySet()
    }

    fun enterGame() { inGame = true }
    fun showResult() { if (overlay == Overlay.NONE) overlay = Overlay.RESULT }

    fun refresh(s: GameState?, selected: Int?) {
        val now = Nav.build(s, selected)
        board = now
        // A result overlay closes itself once the game is no longer over, so the next refresh can
        // move the cursor again.
        if (s?.over != true && overlay == Overlay.RESULT) overlay = Overlay.NONE
        // While any overlay is open, the cursor and the stored signature are left alone.
        if (overlay != Overlay.NONE) return
        // The signature is every target's string form joined by commas; equal strings mean the
        // same targets in the same order.
        val sig = now.all.joinToString(",") { it.toString() }
        val stable = sig == lastSignature
        lastSignature = sig
        // Only move the cursor when something could actually have changed,
        // or our own incoming state would reset it mid-move.
        val kept = focus != null && now.has(focus!!)
        val empty = now.stones.isEmpty() && now.hand.isEmpty()
        // With nothing on the table, only a header focus survives.
        if (empty) {
            if (focus !is Target.Head) focus = null
        } else if (!stable || !kept) {
            // A changed layout or a vanished target moves the cursor to the primary target, which
            // may be null.
            focus = Nav.primary(now)
        }
    }

    /** Claim the first claimable stone if auto-claim is on and it is our turn. */
    fun maybeAutoClaim(s: GameState?) {
        if (!autoClaim || autoBusy) return
        if (s == null || !Turn.active(s)) return
        // Only the first claimable stone is taken per call; the next one waits for another call.
        val pick = s.claimable.firstOrNull() ?: return
        // The flag blocks re-entry while the claim is being sent; it is cleared right after the
        // call returns.
        autoBusy = true
        client.claim(scope, pick)
        autoBusy = false
    }

    // ── Input ────────────────────────────────────────────────────────────

    fun onKey(code: Int): Boolean {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> 'u'
            KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            KeyEvent.KEYCODE_DPAD_LEFT -> 'l'
            KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'
            else -> null
        }
        // The D-pad centre, Enter, or the gamepad A button.
        val activate = code == KeyEvent.KEYCODE_DPAD_CENTER
            || code == KeyEvent.KEYCODE_ENTER
            || code == KeyEvent.KEYCODE_BUTTON_A
        // Any other key is left for the caller to handle.
        if (dir == null && !activate) return false

        // Overlays take priority over the lobby and the table.
        if (overlay != Overlay.NONE) return overlayKey(dir, activate)
        if (!inGame) return lobbyKey(dir, activate)
        return tableKey(dir, activate)
    }

    /** Back steps out of the code editor, an overlay or a selection; false when nothing is left to close. */
    fun onBack(): Boolean {
        if (editingCode) { editingCode = false; return true }
        // The result overlay is not closed by Back; it closes when the game is no longer over.
        if (overlay != Overlay.NONE && overlay != Overlay.RESULT) {
            overlay = Overlay.NONE
            return true
        }
        // Drop the selected card.
        if (client.selected.value != null) {
            client.select(null)
            return true
        }
        return false
    }

    private fun overlayKey(dir: Char?, ok: Boolean): Boolean {
        // Direction keys are consumed while an overlay is open so nothing behind it moves.
        if (!ok) return true
        when (overlay) {
            // On the result overlay activation sends ready instead of closing it.
            Overlay.RESULT -> client.ready(scope)
            else -> overlay = Overlay.NONE
        }
        return true
    }

    private fun lobbyKey(dir: Char?, ok: Boolean): Boolean {
        if (editingCode) {
            when (dir) {
                'l' -> lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
                'r' -> lobbyCol = (lobbyCol + 1).coerceAtMost(3)
                'u', 'd' -> {
                    val alphabet = Turn.CODE_CHARS
                    // A character not in the alphabet gives -1, so Up lands on index 0 and Down on
                    // index 30.
                    val at = alphabet.indexOf(code[lobbyCol])
                    // Up steps forward through the alphabet, Down back,
                    // wrapping at both ends.
                    val n = alphabet.length
                    // Adding n before the modulo keeps the index non-negative; stepping Down from
                    // 'A' (0) gives (0 - 1 + 32) % 32 = 31, the last symbol.
                    val next = (at + (if (dir == 'u') 1 else -1) + n) % n
                    // Copy before writing so the state holder gets a new array; changing the old
                    // one in place would not trigger a recompose.
                    code = code.copyOf().also { it[lobbyCol] = alphabet[next] }
                }
                else -> editingCode = false
            }
            return true
        }
        // Clamped first in case the row was set from outside to a value out of range.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = (lobbyRow - 1).coerceAtLeast(0)
            'd' -> lobbyRow = (lobbyRow + 1).coerceAtMost(lobbyRows - 1)
            'l' -> if (lobbyRow == 1) {
                lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
            }
            'r' -> if (lobbyRow == 1) {
                // One past the end is the JOIN button.
                lobbyCol = (lobbyCol + 1).coerceAtMost(4)
            }
            else -> return lobbyActivate()
        }
        return true
    }

    fun onJoin(f: (String) -> Unit) {
        onJoin = f
    }

    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            0 -> onJoin?.invoke("")
            1 -> {
                // Activating a cell opens the editor for that column; the JOIN column submits the
                // four letters.
                if (lobbyCol < 4) editingCode = true
                else onJoin?.invoke(String(code))
            }
            2 -> overlay = Overlay.RULES
        }
        return true
    }

    private fun tableKey(dir: Char?, ok: Boolean): Boolean {
        val b = board
        val at = focus
        if (at == null || !b.has(at)) {
            // Arriving: start somewhere that can actually be acted on.
            focus = Nav.primary(b) ?: b.head.firstOrNull()
            return true
        }
        if (ok) {
            activate(at)
            return true
        }
        if (dir == null) return true
        val next = Nav.step(b, at, dir)
        if (next != null) focus = next
        // Down from the header with nowhere to go clears the focus.
        else if (dir == 'd' && at is Target.Head) focus = null
        return true
    }

    private fun activate(t: Target) {
        // With no game state, activation does nothing at all.
        val s = client.state.value ?: return
        when (t) {
            Target.Pass -> client.pass(scope)
            is Target.Stone -> {
                val sel = client.selected.value
                // A selected card is played to the stone; with none selected, the stone is
                // claimed.
                if (sel != null) client.play(scope, sel, t.i)
                else client.claim(scope, t.i)
            }
            is Target.Hand -> {
                // Same card again sets it down.
                val sel = client.selected.value
                client.select(if (sel == t.slot) null else t.slot)
            }
            is Target.Head -> when (t.index) {
                0 -> nextSet?.invoke()
                1 -> {
                    autoClaim = !autoClaim
                    // Switched on mid-turn with a tile already showing: take it.
                    maybeAutoClaim(s)
                }
                2 -> overlay = Overlay.CARDS
                3 -> overlay = Overlay.LOG
                else -> overlay = Overlay.RULES
            }
        }
    }
}

package de.zenlavia.schotten.core

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hält die Spielverbindung: tritt dem Raum bei, hält den Event-Strom mit
 * Neuverbindung offen und meldet Zustand, Verbindung, Auswahl und Fehler
 * in Flows.
 */
class GameClient(context: Context, private val base: String) {

    private val api = Api(base)
    private val prefs = context.getSharedPreferences("schotten", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    private val _selected = MutableStateFlow<Int?>(null)
    /** Ausgewählter Platz; wird bei Zug-, Runden- oder Handwechsel zurückgesetzt. */
    val selected: StateFlow<Int?> = _selected

    /** Wird bei jedem neuen Zustand aufgerufen. */
    var onState: ((GameState) -> Unit)? = null

    private var room = ""
    private var token = ""

    /** Letzter Raum, in dem dieses Gerät gesessen hat. */
    val savedRoom: String?
        get() = prefs.getString("room", null)

    private fun tokenFor(room: String): String =
        if (room.isEmpty()) "" else prefs.getString("token_$room", "") ?: ""

    /**
     * Tritt einem Raum bei. Ist [wantedRoom] leer, wird zuerst der zuletzt
     * gemerkte Raum versucht, danach ohne Raum und Token. Jeder Raum nutzt
     * sein gespeichertes Token.
     */
    suspend fun join(scope: CoroutineScope, wantedRoom: String, name: String) {
        val lastRoom = prefs.getString("room", "") ?: ""
        val attempts = buildList {
            if (wantedRoom.isNotEmpty()) {
                add(wantedRoom to tokenFor(wantedRoom))
            } else {
                if (lastRoom.isNotEmpty()) add(lastRoom to tokenFor(lastRoom))
                // Zuletzt ohne Raum und Token beitreten.
                add("" to "")
            }
        }
        var lastError: Exception? = null
        for ((wanted, keepToken) in attempts) {
            try {
                val seat = api.join(wanted, keepToken, name)
                room = seat.room
                token = seat.token
                // Token is stored per room under the key the server returned, which may differ
                // from the one asked for. Without this, the next join with an empty room could not
                // reuse the seat.
                prefs.edit().putString("room", seat.room).putString("token_${seat.room}", seat.token).apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                // Only the first successful attempt starts the stream. The return stops any
                // fallback join.
                listen(scope)
                return
            } catch (error: Exception) {
                lastError = error
                Log.w(TAG, "Beitritt misslungen: ${error.message}")
            }
        }
        // Throws the last attempt's failure. The fallback exception is only reached when no
        // attempt ran, which the list construction never allows.
        throw lastError ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    /** Endlosschleife: Strom lesen, bei Abriss mit wachsendem Abstand neu verbinden. */
    private fun listen(scope: CoroutineScope) = scope.launch {
        Log.i(TAG, "Strom startet für Raum $room")
        // Backoff doubles after each break and is capped at 15 s: 1, 2, 4, 8, 15, 15 … It is never
        // reset, so after a long-lived stream a new break still waits the grown delay.
        var delayMs = 1_000L
        while (true) {
            try {
                // Set to true before the stream is actually open, so it can read true while the
                // connection attempt is still failing.
                _connected.value = true
                api.stream(room, token, ::onEvent)
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (error: Exception) {
                Log.w(TAG, "Strom abgerissen: ${error.message}")
            }
            _connected.value = false
            delay(delayMs)
            delayMs = (delayMs * 2).coerceAtMost(15_000L)
        }
    }

    private fun onEvent(name: String, data: String) {
        when (name) {
            "state" -> applyState(GameState.from(JSONObject(data)))
            "error" -> _error.value = runCatching { JSONObject(data).optString("message") }.getOrNull()
            else -> Unit
        }
    }

    private fun applyState(next: GameState) {
        val old = _state.value
        // Clears the selection on the first state, or when the turn, the round or the hand size
        // changes. A played stone shrinks the hand, so a kept slot could point at the wrong stone.
        if (old == null || old.turn != next.turn || old.round != next.round || next.hand.size != old.hand.size) {
            _selected.value = null
        }
        _state.value = next
        onState?.invoke(next)
    }

    fun select(slot: Int?) { _selected.value = slot }

    fun play(scope: CoroutineScope, slot: Int, stone: Int) {
        // Selection is cleared before sending, so the UI drops it even if the action fails.
        _selected.value = null
        send(scope) {
            it.put("type", "play")
            it.put("slot", slot)
            it.put("stone", stone)
        }
    }

    fun claim(scope: CoroutineScope, stone: Int) = send(scope) {
        it.put("type", "claim")
        it.put("stone", stone)
    }

    fun pass(scope: CoroutineScope) = send(scope) { it.put("type", "pass") }

    /** Meldet Bereitschaft. */
    fun ready(scope: CoroutineScope) = send(scope) { it.put("type", "ready") }

    /** Setzt den Fehler zurück und schickt die Aktion im Hintergrund. */
    private fun send(scope: CoroutineScope, build: (JSONObject) -> Unit) {
        _error.value = null
        scope.launch { api.action(room, token, build) }
    }

    fun clearError() { _error.value = null }

    companion object {
        private const val TAG = "SchottenClient"
    }
}

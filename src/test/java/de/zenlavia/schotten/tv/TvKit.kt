package de.zenlavia.schotten.tv

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.sun.net.httpserver.HttpServer
import de.zenlavia.schotten.core.Api
import de.zenlavia.schotten.core.GameState
import de.zenlavia.schotten.core.Turn
import de.zenlavia.schotten.stubs.GameServer
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The stand-in server on a free port of 127.0.0.1, and the app's setting pointing at it. */
fun startServer(seed: Long = 1): HttpServer = GameServer(seed).start(0).also {
    // commit() writes at once, so an activity launched next reads this URL.
    prefs().edit().putString("server", url(it)).commit()
}

fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("schotten", Context.MODE_PRIVATE)

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** What the app itself holds. */
val MainActivity.app: AppState
    get() = MainActivity::class.java.getDeclaredField("app").apply { isAccessible = true }.get(this) as AppState

/** Presses the remote's keys, as the TV sends them to the activity. */
fun MainActivity.press(vararg keys: Int) = keys.forEach {
    // Both down and up are sent, so handlers on either action fire.
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
}

const val UP = KeyEvent.KEYCODE_DPAD_UP
const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
const val LEFT = KeyEvent.KEYCODE_DPAD_LEFT
const val RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
const val OK = KeyEvent.KEYCODE_DPAD_CENTER
const val BACK = KeyEvent.KEYCODE_BACK

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { shows(text, substring) }

/** The second seat: the project's own Api joining the room, following its stream. */
class Opponent(server: HttpServer, room: String) {
    val api = Api(url(server))
    val seat = runBlocking { api.join(room, "", "Gegner") }
    /**
     * Written by the stream thread and read by the test thread.
     */
    @Volatile var state: GameState? = null

    init {
        thread(isDaemon = true) {
            // The stream fails or ends when the server stops. runCatching keeps that quiet, and
            // the daemon thread cannot hold the JVM open.
            runCatching { runBlocking { api.stream(seat.room, seat.token) { name, data -> if (name == "state") state = GameState.from(JSONObject(data)) } } }
        }
    }

    fun act(type: String, vararg more: Pair<String, Int>) = runBlocking {
        api.action(seat.room, seat.token) { put("type", type); more.forEach { (k, v) -> put(k, v) } }
    }

    /** Waits for its turn, then plays its first card to stone [stone]. */
    fun play(stone: Int) {
        // One 10 s deadline covers both waits.
        val until = System.currentTimeMillis() + 10_000
        while (state?.let { Turn.active(it) } != true) { check(System.currentTimeMillis() < until); Thread.sleep(20) }
        // action gives null when it is refused or fails, which fails the test here.
        checkNotNull(act("play", "slot" to 0, "stone" to stone))
        // Waits until the state says it is no longer its turn. A null state keeps it waiting.
        while (state?.myTurn != false) { check(System.currentTimeMillis() < until); Thread.sleep(20) }
    }
}

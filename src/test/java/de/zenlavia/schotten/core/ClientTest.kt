/*
 * Tests the client layer against real HTTP servers on 127.0.0.1. Api's join, action and stream
 * calls run against either `fixed`, which sends one canned answer, or the seeded GameServer stub.
 * GameClient's join and turn handling, and CardArt's image loading, run against the stub, and
 * their saved state is read back from the "schotten" preferences. Each server is recorded in
 * `servers` and stopped after the test, together with `scope`. Every suspend call goes through
 * `run`, so a hang fails the test after ten seconds.
 */
package de.zenlavia.schotten.core

import android.content.Context
import com.sun.net.httpserver.HttpServer
import de.zenlavia.schotten.stubs.GameServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientTest {
    /**
     * Every server a test starts through `fixed`, `game` or its own relay is added here, so that
     * `stop` can shut each one down before the next test binds new ports.
     */
    private val servers = ArrayList<HttpServer>()
    /**
     * GameClient and CardArt launch their background work in this scope. Cancelling it in `stop`
     * ends that work, such as following a stream, once the test is over.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file GameClient writes to. The join tests read the saved "room" and the
     * per-room "token_<room>" entries from it.
     */
    private val prefs = context.getSharedPreferences("schotten", Context.MODE_PRIVATE)

    @After fun stop() { scope.cancel(); servers.forEach { it.stop(0) } }

    /** A server that answers every path with [status] and [body]. */
    private fun fixed(status: Int, body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context "/" matches every request path, so any endpoint Api calls gets the same
        // answer.
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            // In HttpServer, a length of -1 means no body. A length of 0 would instead start a
            // chunked body, so an empty answer needs -1.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        servers += this
    }.let { "http://127.0.0.1:${it.address.port}" }

    /**
     * Starts the stub game server with seed 1 on a free port and returns its base URL.
     */
    private fun game() = GameServer(1).start(0).also { servers += it }.let { "http://127.0.0.1:${it.address.port}" }

    /**
     * Runs a suspend block to completion on the test thread. withTimeout throws if the block takes
     * longer than ten seconds.
     */
    private fun <T> run(block: suspend () -> T) = runBlocking { withTimeout(10_000) { block() } }

    /**
     * An empty room code opens a fresh room at seat 0. Joining that room again gives seat 1, and a
     * third join fails with the server's own text as the exception message. A 500 with an empty
     * body becomes the message "HTTP 500".
     */
    @Test fun apiJoinGivesTheSeatOrTheServersMessage() {
        val base = game()
        val seat = run { Api(base).join("", "", "") }
        assertEquals(0, seat.seat)
        assertEquals(1, run { Api(base).join(seat.room, "", "") }.seat)
        assertEquals("Der Raum ${seat.room} ist schon voll.", assertThrows(IllegalStateException::class.java) { run { Api(base).join(seat.room, "", "") } }.message)
        assertEquals("HTTP 500", assertThrows(IllegalStateException::class.java) { run { Api(fixed(500, "")).join("", "", "") } }.message)
    }

    /**
     * action returns the body on 200. On a 409 refusal it returns null, and it also returns null
     * when it cannot reach port 9, where no server is started.
     */
    @Test fun apiActionAnswersOrGivesNull() {
        assertEquals("{\"ok\":true}", run { Api(fixed(200, "{\"ok\":true}")).action("R", "T") { put("type", "pass") } })
        assertNull(run { Api(fixed(409, "Du bist nicht am Zug.")).action("R", "T") { put("type", "pass") } })
        assertNull(run { Api("http://127.0.0.1:9").action("R", "T") { put("type", "pass") } })
    }

    @Test fun apiStreamSplitsEventsIntoNameAndData() {
        val events = ArrayList<Pair<String, String>>()
        // Trace of the expected parse: "event: state" names the event, and its two data lines are
        // trimmed and joined with a newline. "event: ping" has no data, so nothing is delivered
        // for it. "data: plain" has no event line, so its name defaults to "message". The line ":
        // note" is a comment and is ignored. Each blank line ends an event.
        val base = fixed(200, "event: state\ndata: {\"a\":1}\ndata:  {\"b\":2} \n\nevent: ping\n\ndata: plain\n: note\n\n")
        run { Api(base).stream("R", "T") { name, data -> events += name to data } }
        assertEquals(listOf("state" to "{\"a\":1}\n{\"b\":2}", "message" to "plain"), events)
        // A non-2xx answer to the stream request is raised as IllegalStateException rather than
        // delivering no events.
        assertThrows(IllegalStateException::class.java) { run { Api(fixed(404, "nein")).stream("R", "T") { _, _ -> } } }
    }

    /**
     * The second GameClient finds the saved room and token and takes back seat 0. That is why the
     * token and room stay the same, and why Api can still take seat 1 afterwards. Once the stored
     * token is replaced with "alt" and the room is full, join ends up in a different room.
     */
    @Test fun joinTriesTheSavedRoomWithItsTokenThenAFreshSeat() {
        val base = game()
        val first = GameClient(context, base)
        run { first.join(scope, "", "") }
        val room = prefs.getString("room", null)!!
        val token = prefs.getString("token_$room", null)
        run { GameClient(context, base).join(scope, "", "") }
        assertEquals(token, prefs.getString("token_$room", null))
        assertEquals(room, prefs.getString("room", null))
        run { Api(base).join(room, "", "") }
        prefs.edit().putString("token_$room", "alt").commit()
        run { GameClient(context, base).join(scope, "", "") }
        assertNotEquals(room, prefs.getString("room", null))
    }

    /**
     * Both seats are filled through Api before GameClient asks for that room by code. join then
     * fails, and the message is the server's text, unchanged.
     */
    @Test fun joinThrowsTheLastError() {
        val base = game()
        val seat = run { Api(base).join("", "", "") }
        run { Api(base).join(seat.room, "", "") }
        val e = assertThrows(IllegalStateException::class.java) { run { GameClient(context, base).join(scope, seat.room, "") } }
        assertEquals("Der Raum ${seat.room} ist schon voll.", e.message)
    }

    /**
     * Trace: seat 0 selects card 2, and playing clears the selection. A card selected during the
     * opponent's turn is dropped once the turn comes back to 0. Passing while it is turn 1 is
     * refused, and the server's refusal text appears in `error`.
     */
    @Test fun selectionIsResetWhenTheTurnChangesAndRefusalsShowAsErrors() {
        val base = game()
        val client = GameClient(context, base)
        run { client.join(scope, "", "") }
        val opponent = run { Api(base).join(prefs.getString("room", null)!!, "", "") }
        // Waits by polling every 20 ms. The loop ends when the condition holds or when run's
        // ten-second timeout fires.
        run { while (client.state.value?.let { Turn.active(it) } != true) delay(20) }
        client.select(2)
        assertEquals(2, client.selected.value)
        client.play(scope, 0, 0)
        assertNull(client.selected.value)
        run { while (client.state.value?.turn != 1) delay(20) }
        client.select(1)
        run { Api(base).action(opponent.room, opponent.token) { put("type", "play"); put("slot", 0); put("stone", 0) } }
        run { while (client.state.value?.turn != 0) delay(20) }
        assertNull(client.selected.value)
        client.play(scope, 0, 1)
        run { while (client.state.value?.turn != 1) delay(20) }
        client.pass(scope)
        run { while (client.error.value == null) delay(20) }
        assertEquals("Du bist nicht am Zug.", client.error.value)
    }

    /**
     * Choosing the edition already in use keeps all 58 images. Choosing another edition drops down
     * to the back and stone images. The four remaining entries are exactly those, and the faces
     * are then fetched again until the count is back at 58.
     */
    @Test fun cardArtLoadsAllAndAnotherEditionFetchesTheFacesAgain() {
        val art = CardArt(game())
        // loadAll runs in the background, so the test can poll `complete` and switch editions
        // while loading is still going on.
        scope.launch { art.loadAll() }
        run { while (!art.complete) delay(20) }
        assertEquals(58, art.images.value.size)
        art.choose(art.cardSet.value)
        assertEquals(58, art.images.value.size)
        art.choose("pancake-heist")
        assertEquals(listOf(CardArt.BACK) + CardArt.STONES, (listOf(CardArt.BACK) + CardArt.STONES).filter { art.images.value.has(it) })
        assertEquals(4, art.images.value.size)
        run { while (art.images.value.size < 58) delay(20) }
    }

    /**
     * The relay records every requested path and blocks any request containing "/Schotten/" until
     * `hold` is released. The edition is switched while those requests are stuck, and the test
     * checks that every pancake-heist face is still requested afterwards.
     */
    @Test fun facesOfAnEditionLeftDuringAPassAreFetchedFromTheNewOne() {
        val game = game()
        val hold = CountDownLatch(1)
        val asked = ConcurrentLinkedQueue<String>()
        // Passes images on from the stand-in server, holding the first edition's faces until released.
        val base = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 128).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { ex ->
                asked += ex.requestURI.path
                if ("/Schotten/" in ex.requestURI.path) hold.await()
                // Fetches the real bytes from the stub game server and returns them under the same
                // path.
                val bytes = URL(game + ex.requestURI.path).readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
            servers += this
        }.let { "http://127.0.0.1:${it.address.port}" }
        val art = CardArt(base)
        scope.launch { art.loadAll() }
        // Switches editions only after at least one old-edition request has arrived and is
        // blocked. This makes sure the switch happens during the loading pass.
        run { while (asked.none { "/Schotten/" in it }) delay(20) }
        art.choose("pancake-heist")
        hold.countDown()
        run { while (!art.complete) delay(20) }
        val faces = CardArt.CLANS.flatMap { clan -> (1..9).map { "/images/themes/pancake-heist/${CardArt.key(clan, it)}.webp" } }
        // Filtering keeps the order of `faces`, so the two lists are equal only if every face path
        // was requested.
        assertEquals(faces, faces.filter { it in asked })
    }
}

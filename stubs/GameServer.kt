/*
 * Stand-in for the game server, which can't be had here: a small HTTP server on this machine that
 * serves what the app calls (join, event stream, actions, placeholder card art) and plays the rules
 * that the rules sheet tells, so that two TVs can play. Not the real server.
 *
 * Start: GameServer.kt's main, arguments [port] [seed] (see README).
 */
package de.zenlavia.schotten.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.zenlavia.schotten.core.CardArt
import de.zenlavia.schotten.core.Formation
import de.zenlavia.schotten.core.Phase
import de.zenlavia.schotten.core.Turn
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class GameServer(seed: Long? = null) {
    /**
     * With a seed, the shuffled decks, room codes and seat tokens repeat from run to run; without
     * one, they differ each run.
     */
    private val random = if (seed == null) Random.Default else Random(seed)
    /**
     * Rooms and their seat tokens live only in this map in memory, so they are gone when the
     * process stops.
     */
    private val rooms = HashMap<String, Room>()

    class Refused(val status: Int, message: String) : Exception(message)

    data class Card(val id: Int, val clan: Int, val value: Int) {
        fun json() = JSONObject().put("id", id).put("clan", clan).put("val", value)
    }

    class Stone {
        val cards = listOf(ArrayList<Card>(), ArrayList<Card>())
        var claimed = -1
        /** The move on which each side got its third card. */
        val done = IntArray(2)
    }

    inner class Room(val code: String) {
        val tokens = arrayOfNulls<String>(2)
        val names = arrayOf("", "")
        val streams = listOf(ArrayList<LinkedBlockingQueue<String>>(), ArrayList())
        val hands = listOf(ArrayList<Card>(), ArrayList())
        var deck = ArrayList<Card>()
        var stones = List(9) { Stone() }
        var phase = Phase.PLAY
        var turn = 0
        var round = 0
        val wins = IntArray(2)
        var roundWon = -1
        var winner = -1
        val ready = BooleanArray(2)
        var passes = 0
        var moves = 0
        val log = ArrayList<String>()

        val waiting get() = tokens[1] == null

        fun deal() {
            round++
            deck = ArrayList((0..5).flatMap { c -> (1..9).map { v -> c to v } }.shuffled(random)
                .mapIndexed { i, (c, v) -> Card(i + 1, c, v) })
            hands.forEach { h -> h.clear(); repeat(6) { h += deck.removeAt(0) } }
            stones = List(9) { Stone() }
            phase = Phase.PLAY; turn = (round - 1) % 2; roundWon = -1; winner = -1; passes = 0; moves = 0
            ready.fill(false)
            log += "Runde $round beginnt."
        }

        fun canPlay(seat: Int) = hands[seat].isNotEmpty() && stones.any { it.claimed < 0 && it.cards[seat].size < 3 }

        fun claimable(seat: Int): List<Int> = if (phase != Phase.PLAY) emptyList() else stones.indices.filter { i ->
            val st = stones[i]
            val mine = form(st.cards[seat]); val theirs = form(st.cards[1 - seat])
            st.claimed < 0 && mine != null && theirs != null &&
                compareValuesBy(mine, theirs, { it.rank }, { it.sum }).let { it > 0 || it == 0 && st.done[seat] < st.done[1 - seat] }
        }

        fun endRound(by: Int) {
            roundWon = by
            if (by >= 0) wins[by]++
            phase = if (by >= 0 && wins[by] >= TARGET) Phase.MATCH_END else Phase.ROUND_END
            if (phase == Phase.MATCH_END) winner = by
            log += if (by < 0) "Runde $round endet unentschieden." else "${names[by]} gewinnt Runde $round."
        }

        fun act(seat: Int, o: JSONObject) {
            val type = o.optString("type")
            if (type == "ready") {
                if (phase == Phase.PLAY) throw Refused(409, "Die Runde läuft noch.")
                ready[seat] = true
                if (ready.all { it }) {
                    if (phase == Phase.MATCH_END) { wins.fill(0); round = 0 }
                    deal()
                }
                return
            }
            if (waiting) throw Refused(409, "Warte auf die zweite Person.")
            if (phase != Phase.PLAY) throw Refused(409, "Die Runde ist vorbei.")
            if (turn != seat) throw Refused(409, "Du bist nicht am Zug.")
            val who = names[seat]
            when (type) {
                "claim" -> {
                    val i = o.optInt("stone", -1)
                    if (i !in claimable(seat)) throw Refused(409, "Diesen Stein kannst du nicht nehmen.")
                    stones[i].claimed = seat
                    log += "$who nimmt Stein ${i + 1}."
                    val mine = stones.map { it.claimed == seat }
                    if (mine.count { it } >= 5 || (0..6).any { mine[it] && mine[it + 1] && mine[it + 2] }) endRound(seat)
                }
                "play" -> {
                    val slot = o.optInt("slot", -1); val i = o.optInt("stone", -1)
                    val st = stones.getOrNull(i)
                    if (slot !in hands[seat].indices || st == null || st.claimed >= 0 || st.cards[seat].size >= 3) {
                        throw Refused(409, "Dieser Zug geht nicht.")
                    }
                    st.cards[seat] += hands[seat].removeAt(slot)
                    if (st.cards[seat].size == 3) st.done[seat] = ++moves
                    if (deck.isNotEmpty()) hands[seat] += deck.removeAt(0)
                    passes = 0; turn = 1 - seat
                    log += "$who legt an Stein ${i + 1}."
                }
                "pass" -> {
                    if (canPlay(seat)) throw Refused(409, "Du kannst noch legen.")
                    log += "$who passt."
                    turn = 1 - seat
                    if (++passes >= 2) endRound(-1)
                }
                else -> throw Refused(400, "Unbekannte Aktion.")
            }
        }

        fun view(seat: Int): String {
            val cards = { l: List<Card> -> JSONArray(l.map { it.json() }) }
            return JSONObject()
                .put("room", code).put("you", seat).put("names", JSONArray(names.toList()))
                .put("online", JSONArray(streams.map { it.isNotEmpty() }))
                .put("phase", phase).put("turn", turn).put("hand", cards(hands[seat]))
                .put("oppHand", JSONArray(hands[1 - seat].map { JSONObject().put("id", it.id) }))
                .put("stones", JSONArray(stones.map { st ->
                    JSONObject().put("cards", JSONArray(st.cards.map(cards))).put("claimed", st.claimed)
                        .put("forms", JSONArray(st.cards.map { l -> form(l)?.let { JSONObject().put("rank", it.rank).put("sum", it.sum) } ?: JSONObject.NULL }))
                }))
                .put("deckCount", deck.size).put("claimable", JSONArray(claimable(seat))).put("canPlay", canPlay(seat))
                .put("round", round).put("wins", JSONArray(wins.toList())).put("roundWon", roundWon)
                .put("matchOver", phase == Phase.MATCH_END).put("winner", winner)
                .put("ready", JSONArray(ready.toList())).put("waiting", waiting)
                .put("log", JSONArray(log)).put("target", TARGET)
                .toString()
        }

        /** Sends each open stream its seat's view. Call with the room locked. */
        fun broadcast() {
            for (seat in 0..1) {
                val event = "event: state\ndata: ${view(seat)}\n\n"
                streams[seat].forEach { it.put(event) }
            }
        }
    }

    fun start(port: Int): HttpServer {
        // The app fetches its 58 images at once; the default backlog of 50 drops the rest, which TCP
        // only retries after 1 s, 3 s, 7 s…, past the app's 10 s connect timeout if accepting stalls.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 128)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: Refused) {
                reply(ex, e.status, e.message!!.toByteArray(), "text/plain; charset=utf-8")
            } catch (e: Exception) {
                reply(ex, 400, (e.message ?: "Fehler").toByteArray(), "text/plain; charset=utf-8")
            }
        }
        http.start()
        return http
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/api/join" && ex.requestMethod == "POST" -> join(ex, body(ex))
            path == "/api/action" && ex.requestMethod == "POST" -> action(ex, body(ex))
            path == "/api/stream" -> stream(ex)
            path.startsWith("/images/") -> image(ex, path.removePrefix("/images/"))
            else -> throw Refused(404, "Nicht gefunden.")
        }
    }

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString())

    private fun reply(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun json(ex: HttpExchange, o: JSONObject) = reply(ex, 200, o.toString().toByteArray(), "application/json")

    private fun seatOf(room: Room?, token: String) =
        room?.tokens?.indexOf(token)?.takeIf { it >= 0 && token.isNotEmpty() } ?: throw Refused(404, "Unbekannter Platz.")

    private fun join(ex: HttpExchange, o: JSONObject) {
        val wanted = o.optString("room").uppercase(); val token = o.optString("token"); val name = o.optString("name")
        val room: Room
        val seat: Int
        synchronized(rooms) {
            room = when {
                wanted.isEmpty() -> rooms.values.firstOrNull { it.tokens[0] != null && it.waiting } ?: newRoom(newCode())
                wanted.length == 4 && wanted.all { it in Turn.CODE_CHARS } -> rooms[wanted] ?: newRoom(wanted)
                else -> throw Refused(400, "Ungültiger Raumcode.")
            }
        }
        synchronized(room) {
            seat = room.tokens.indexOf(token).takeIf { it >= 0 && token.isNotEmpty() }
                ?: room.tokens.indexOf(null).takeIf { it >= 0 }
                ?: throw Refused(409, "Der Raum ${room.code} ist schon voll.")
            if (room.tokens[seat] == null) {
                room.tokens[seat] = List(24) { "abcdefghijklmnopqrstuvwxyz0123456789".random(random) }.joinToString("")
                room.names[seat] = name.ifEmpty { "Spieler ${seat + 1}" }
                room.log += "${room.names[seat]} setzt sich."
                if (!room.waiting) room.deal()
                room.broadcast()
            }
        }
        json(ex, JSONObject().put("room", room.code).put("token", room.tokens[seat]).put("seat", seat))
    }

    private fun newRoom(code: String) = Room(code).also { rooms[code] = it }

    private fun newCode(): String {
        while (true) {
            val code = List(4) { Turn.CODE_CHARS.random(random) }.joinToString("")
            if (code !in rooms) return code
        }
    }

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split("&")
        .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun stream(ex: HttpExchange) {
        val q = query(ex)
        val room = synchronized(rooms) { rooms[q["room"].orEmpty().uppercase()] }
        val seat = seatOf(room, q["token"].orEmpty())
        room!!
        val queue = LinkedBlockingQueue<String>()
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        synchronized(room) {
            room.streams[seat] += queue
            room.broadcast()
        }
        try {
            ex.responseBody.use { out ->
                while (true) {
                    // A comment line now and then finds a stream whose reader has gone.
                    out.write((queue.poll(5, TimeUnit.SECONDS) ?: ": ping\n\n").toByteArray())
                    out.flush()
                }
            }
        } catch (_: IOException) {
        } finally {
            synchronized(room) {
                room.streams[seat] -= queue
                room.broadcast()
            }
        }
    }

    private fun action(ex: HttpExchange, o: JSONObject) {
        val room = synchronized(rooms) { rooms[o.optString("room").uppercase()] }
        val seat = seatOf(room, o.optString("token"))
        synchronized(room!!) {
            try {
                room.act(seat, o)
            } catch (e: Refused) {
                val event = "event: error\ndata: ${JSONObject().put("message", e.message)}\n\n"
                room.streams[seat].forEach { it.put(event) }
                throw e
            }
            room.broadcast()
        }
        json(ex, JSONObject().put("ok", true))
    }

    private fun image(ex: HttpExchange, name: String) {
        // No card art is read from any file: the theme, clan and value in the path only pick a
        // colour. Any other name gets a 404 unless it is one of the four FIXED names.
        val parts = Regex("themes/([^/]+)/card-([a-z]+)-([1-9])\\.webp").matchEntire(name)?.groupValues
        val rgb = when {
            parts != null -> {
                val clan = CardArt.CLANS.indexOf(parts[2]).takeIf { it >= 0 } ?: throw Refused(404, "Kein Bild.")
                // Clans by hue, values by shade (1 dark, 9 light), editions by a tone mixed in.
                val shade = 0.55 + 0.06 * parts[3].toInt()
                val tone = parts[1].hashCode() and 0xFFFFFF
                IntArray(3) { c ->
                    val base = (CLAN_RGB[clan] shr (16 - 8 * c)) and 0xFF
                    val t = (tone shr (16 - 8 * c)) and 0xFF
                    ((base * shade).coerceAtMost(255.0) * 0.8 + t * 0.2).toInt()
                }.let { (it[0] shl 16) or (it[1] shl 8) or it[2] }
            }
            else -> FIXED[name.removeSuffix(".webp")]?.takeIf { name.endsWith(".webp") } ?: throw Refused(404, "Kein Bild.")
        }
        // Whatever the requested .webp name, the bytes are a PNG sent as image/png, 50×70 for a
        // card and 64×64 for a fixed image.
        reply(ex, 200, png(if (parts != null) 50 else 64, if (parts != null) 70 else 64, rgb), "image/png")
    }

    /** A PNG of one solid colour: placeholder art that BitmapFactory decodes. */
    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            repeat(h) {
                z.write(0)
                repeat(w) { z.write(rgb shr 16); z.write(rgb shr 8); z.write(rgb) }
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val head = type.toByteArray() + data
            out.write(int(data.size)); out.write(head)
            out.write(int(CRC32().apply { update(head) }.value.toInt()))
        }
        chunk("IHDR", int(w) + int(h) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    companion object {
        const val TARGET = 2
        val CLAN_RGB = intArrayOf(0xB82E3A, 0x2464B4, 0x27865E, 0xD19A22, 0x754AA5, 0x505A65)
        val FIXED = mapOf("card-back" to 0x4A3524, "stone-open" to 0xD9D3C4, "stone-down" to 0xE8CC7E, "stone-up" to 0xCDB8E0)

        /** Rank (5 Keil … 1 Hilfstruppe, as formName names them) and sum of a side, once it holds three. */
        fun form(cards: List<Card>): Formation? {
            if (cards.size < 3) return null
            val v = cards.map { it.value }.sorted()
            val clan = cards.all { it.clan == cards[0].clan }
            val run = v[1] == v[0] + 1 && v[2] == v[1] + 1
            val rank = when {
                clan && run -> 5
                v[0] == v[2] -> 4
                clan -> 3
                run -> 2
                else -> 1
            }
            return Formation(rank, v.sum())
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    GameServer(args.getOrNull(1)?.toLong()).start(port)
    println("Stand-in game server on http://127.0.0.1:$port")
    Thread.currentThread().join()
}

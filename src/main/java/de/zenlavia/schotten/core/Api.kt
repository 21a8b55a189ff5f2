package de.zenlavia.schotten.core

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Dünner REST-Client zum Schotten-Server: HTTP-Aufrufe plus SSE-Strom.
 *
 * join wirft bei Netzfehlern eine IOException oder bei Serverfehlern eine
 * IllegalStateException mit der Fehlermeldung des Servers. action() wirft
 * nicht, sondern loggt den Fehler und liefert null.
 */
class Api(private val base: String) {
    companion object { private const val TAG = "SchottenNet" }

    /** Ergebnis von /api/join. */
    data class Seat(val room: String, val token: String, val seat: Int)

    suspend fun join(room: String?, token: String?, name: String?): Seat = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("room", room)
            .put("token", token)
            .put("name", name)
            .toString()
        val o = JSONObject(post("/api/join", body))
        /**
         * A missing seat field yields 0 instead of an error.
         */
        Seat(o.getString("room"), o.getString("token"), o.optInt("seat"))
    }

    /**
     * Schickt eine Spielaktion. Rückgabe ist die Antwort des Servers bei
     * Erfolg oder null bei einem Fehler. Alle Fehler werden hier gefangen
     * und geloggt statt als Crash hochzugehen.
     */
    suspend fun action(room: String, token: String, build: JSONObject.() -> Unit): String? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("room", room).put("token", token)
            // The builder runs after room and token are set, so it can overwrite either key.
            body.build()
            // Only the request is guarded; exceptions from the builder still propagate.
            try {
                post("/api/action", body.toString())
            } catch (e: Throwable) {
                Log.w(TAG, "Aktion abgelehnt: ${e.message}")
                null
            }
        }

    private fun post(path: String, body: String): String {
        val c = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
        }
        c.outputStream.use { it.write(body.toByteArray()) }
        val code = c.responseCode
        // Error bodies come from errorStream, which may be null; then the text is empty and the
        // message falls back to the HTTP code.
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        if (code !in 200..299) {
            // Leere Antwort → HTTP-Code als Meldung, sonst der Text roh.
            val msg = text.trim().ifEmpty { "HTTP $code" }
            throw IllegalStateException(msg)
        }
        return text
    }

    /**
     * Öffnet den SSE-Strom und meldet jedes empfangene Event mit Daten an
     * [onEvent] (event, data). Kehrt zurück, wenn der Strom endet.
     */
    suspend fun stream(room: String, token: String, onEvent: (String, String) -> Unit) = withContext(Dispatchers.IO) {
        // Room and token go into the query string unencoded.
        val c = (URL("$base/api/stream?room=$room&token=$token").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            // A read timeout of zero blocks without limit, so the loop only ends when the server
            // closes the stream or the call fails.
            readTimeout = 0            // Strom soll ewig leben
            setRequestProperty("Accept", "text/event-stream")
        }
        try {
            // A non-2xx status ends the stream with an IllegalStateException before any event is
            // read.
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            val reader = c.inputStream.bufferedReader()
            var event = "message"
            val data = StringBuilder()
            while (true) {
                val line = reader.readLine() ?: break   // Strom zu
                when {
                    line.isEmpty() -> {
                        if (data.isNotEmpty()) onEvent(event, data.toString())
                        // A blank line closes one event; events without data lines are dropped,
                        // and the name resets to "message" for the next one.
                        event = "message"; data.setLength(0)
                    }
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> {
                        // Several data lines of one event are joined with newlines, each trimmed
                        // of surrounding spaces.
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.removePrefix("data:").trim())
                    }
                }
            }
        } finally {
            runCatching { c.disconnect() }
        }
    }
}

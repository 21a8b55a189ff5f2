package de.zenlavia.schotten.core

/** Base URL of the game server. */
object Server {
    /**
     * No trailing slash, so paths joined on must start with one.
     */
    const val BASE = "https://server.example"
}

/*
 * Turns a server JSON object into an immutable snapshot of one player's view of a room, built by
 * GameState.from. Every key is read with org.json's opt getters, so a missing key becomes an empty
 * string, zero, false or an empty list instead of throwing. The computed properties and claimedBy
 * derive their answers from the parsed fields alone.
 */
package de.zenlavia.schotten.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The room as seen by one player, parsed from the server's JSON.
 */
data class GameState(
    val room: String,
    val you: Int,
    val names: List<String>,
    val online: List<Boolean>,
    val phase: String,
    val turn: Int,
    val hand: List<Card>,
    val oppHand: List<Card>,
    val stones: List<Stone>,
    val deckCount: Int,
    val claimable: List<Int>,
    val canPlay: Boolean,
    val round: Int,
    /** Wins so far, one entry per player. */
    val wins: List<Int>,
    val roundWon: Int,
    val matchOver: Boolean,
    val winner: Int,
    val ready: List<Boolean>,
    val waiting: Boolean,
    val log: List<String>,
    /** Wins needed to take the match; 2 when the server sends none. */
    val target: Int,
) {
    /**
     * This assumes exactly two seats, 0 and 1: you = 0 gives 1, and you = 1 gives 0.
     */
    val opponent get() = 1 - you
    val myTurn get() = turn == you

    /** True once the round or the whole match has ended. */
    val over get() = phase == Phase.ROUND_END || phase == Phase.MATCH_END

    fun claimedBy(p: Int) = stones.count { it.claimed == p }

    companion object {
        /**
         * A null array yields the empty range 0 until 0, so the !! is never reached and the list
         * is empty. Each element must have the requested type, or org.json throws a JSONException.
         */
        private fun ints(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }
        private fun bools(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getBoolean(it) }
        private fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
        private fun cards(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { Card.from(a!!.getJSONObject(it)) }

        fun from(o: JSONObject): GameState {
            val st = o.optJSONArray("stones")
            // roundWon and winner fall back to -1 when the key is absent, unlike the other
            // integers, which fall back to 0.
            return GameState(
                room = o.optString("room"), you = o.optInt("you"),
                names = strs(o.optJSONArray("names")), online = bools(o.optJSONArray("online")),
                phase = o.optString("phase"), turn = o.optInt("turn"),
                hand = cards(o.optJSONArray("hand")), oppHand = cards(o.optJSONArray("oppHand")),
                stones = (0 until (st?.length() ?: 0)).map { Stone.from(st!!.getJSONObject(it)) },
                deckCount = o.optInt("deckCount"), claimable = ints(o.optJSONArray("claimable")),
                canPlay = o.optBoolean("canPlay"),
                round = o.optInt("round"),
                wins = ints(o.optJSONArray("wins")),
                roundWon = o.optInt("roundWon", -1),
                matchOver = o.optBoolean("matchOver"),
                winner = o.optInt("winner", -1), ready = bools(o.optJSONArray("ready")),
                waiting = o.optBoolean("waiting"), log = strs(o.optJSONArray("log")),
                target = o.optInt("target", 2),
            )
        }
    }
}

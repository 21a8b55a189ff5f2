/*
 * Parses one stone from JSON into per-player card piles, a claim value and per-slot formations;
 * missing arrays yield empty lists, JSON nulls in forms stay null, and claimed defaults to -1.
 */
package de.zenlavia.schotten.core

import org.json.JSONObject

data class Stone(val cards: List<List<Card>>, val claimed: Int, val forms: List<Formation?>) {
    companion object {
        fun from(o: JSONObject): Stone {
            val cards = o.optJSONArray("cards")
            // The cards!! here runs only when the length is above zero, so the array is non-null
            // at that point.
            val cardsStone = (0 until (cards?.length() ?: 0)).map { pl ->
                val pile = cards!!.getJSONArray(pl)
                (0 until pile.length()).map { Card.from(pile.getJSONObject(it)) }
            }
            val forms = o.optJSONArray("forms")
            val formList = (0 until (forms?.length() ?: 0)).map { idx ->
                if (forms!!.isNull(idx)) null
                else forms.getJSONObject(idx).let { Formation(it.optInt("rank"), it.optInt("sum")) }
            }
            return Stone(cardsStone, o.optInt("claimed", -1), formList)
        }
    }
}

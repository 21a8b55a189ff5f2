package de.zenlavia.schotten.core

import org.json.JSONObject

/** Karte; clan und value sind null, solange sie verdeckt ist. */
data class Card(val id: Int, val clan: Int?, val value: Int?) {
    /**
     * A card counts as face up only when both clan and value are present.
     */
    val faceUp get() = value != null && clan != null
    companion object {
        fun from(o: JSONObject) = Card(
            id = o.optInt("id"),
            clan = if (o.has("clan") && !o.isNull("clan")) o.getInt("clan") else null,
            value = if (o.has("val") && !o.isNull("val")) o.getInt("val") else null,
        )
    }
}

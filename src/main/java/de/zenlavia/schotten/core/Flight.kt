/*
 * Animates cards gliding from one on-screen rect to another, with one shared progress value moving
 * every card at once. FlightLayer waits up to a second for all rects to resolve, animates progress
 * from 0 to 1 over TRAVEL_MS, then calls onDone. Each Flyer reads its rects and places the card
 * along the way.
 */
package de.zenlavia.schotten.core

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

/** Duration of a card flight in milliseconds. */
const val TRAVEL_MS = 460

/**
 * Window coordinates put rects taken from different layouts into one space, so a card can move
 * between them.
 */
fun LayoutCoordinates.cardRect(): Rect {
    val pos = positionInWindow()
    return Rect(pos.x, pos.y, pos.x + size.width, pos.y + size.height)
}

/**
 * Glides cards between the rects resolved by [geo]. Waits up to one second
 * for every card's rects to appear; if they never do, the flight is skipped
 * and [onDone] is still called.
 */
@Composable
fun FlightLayer(flights: List<Card>, art: Art, geo: Geometry, onDone: () -> Unit) {
    if (flights.isEmpty()) return

    // Keyed on flights, so a new list restarts progress at 0.
    val t = remember(flights) { Animatable(0f) }
    LaunchedEffect(flights) {
        val ready = withTimeoutOrNull(1000) {
            // snapshotFlow re-checks whenever snapshot state read inside changes, and first
            // suspends until the check is true.
            snapshotFlow { flights.all { geo.resolve(it.id) != null } }.first { it }
        } != null
        if (ready) {
            t.animateTo(1f, tween(TRAVEL_MS, easing = FastOutSlowInEasing))
        }
        // Runs after a timeout too, so callers are always released.
        onDone()
    }

    Box(Modifier.fillMaxSize()) {
        flights.forEach { card -> Flyer(card, t.value, art, geo) }
    }
}

@Composable
private fun Flyer(card: Card, progress: Float, art: Art, geo: Geometry) {
    // A card with no resolved rects draws nothing.
    val (from, to) = geo.resolve(card.id) ?: return
    val density = LocalDensity.current

    // Linear blend of eased progress: from.left 100, to.left 300 and progress 0.5 give x 200.
    val x = from.left + (to.left - from.left) * progress
    val y = from.top + (to.top - from.top) * progress
    // Height is in pixels, so it is turned into dp for CardFace.
    val height = from.height + (to.height - from.height) * progress

    Box(Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }) {
        CardFace(art, card, with(density) { height.toDp() })
    }
}

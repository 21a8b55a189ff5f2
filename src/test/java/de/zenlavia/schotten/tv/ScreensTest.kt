/*
 * Renders single composables into a bare ComponentActivity and reads pixels from the drawn decor
 * view. The art maps only the test card's key to a solid red 10×14 bitmap, so a red pixel shows
 * that the card is drawn at that point. The tests check that the table leaves a flying card's slot
 * empty, that FlightLayer draws the card at both ends of its flight, and the text of an empty log.
 */
package de.zenlavia.schotten.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import de.zenlavia.schotten.core.Art
import de.zenlavia.schotten.core.Card
import de.zenlavia.schotten.core.CardArt
import de.zenlavia.schotten.core.FlightLayer
import de.zenlavia.schotten.core.GameClient
import de.zenlavia.schotten.core.GameState
import de.zenlavia.schotten.core.Geometry
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val card = Card(7, 0, 5)
    private val art = Art(mapOf(CardArt.key(card) to Bitmap.createBitmap(10, 14, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.asImageBitmap()))

    /**
     * Draws the whole window into a new ARGB bitmap after Compose is idle and returns the colour
     * at the given point.
     */
    private fun pixel(x: Float, y: Float): Int {
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(x.toInt(), y.toInt())
    }

    /**
     * A one-stone round-1 state in play. The given cards are on the first side of the stone and
     * the second side is empty.
     */
    private fun state(vararg cards: Card) = GameState.from(JSONObject().put("round", 1).put("phase", "play")
        .put("stones", JSONArray(listOf(JSONObject().put("cards", JSONArray(listOf(JSONArray(cards.map { JSONObject().put("id", it.id).put("clan", it.clan).put("val", it.value) }), JSONArray())))))))

    /**
     * Tracking an empty state and then `next` marks the card as flying, so the table leaves its
     * slot without the red art. `flightsDone` ends the flight, and the slot then shows the card.
     */
    @Test fun slotOnTheStoneStaysEmptyUntilTheCardLands() {
        val app = AppState(GameClient(activity, "http://127.0.0.1:9"), MainScope())
        val next = state(card)
        app.track(state())
        app.track(next)
        activity.setContent { TableScreen(next, art, app, null) }
        compose.waitForIdle()
        val slot = app.geo.onBoard.getValue(card.id)
        assertNotEquals(Color.RED, pixel(slot.center.x, slot.center.y))
        app.flightsDone()
        assertEquals(Color.RED, pixel(slot.center.x, slot.center.y))
    }

    /**
     * With the clock paused, the first frame draws the card at the centre of its hand rectangle
     * (50, 70). After 1000 ms it is at the centre of its board rectangle (850, 470), and the
     * landing callback has run.
     */
    @Test fun flyingCardIsDrawnFromTheHandToTheStone() {
        val geo = Geometry().apply { inHand[card.id] = Rect(0f, 0f, 100f, 140f); onBoard[card.id] = Rect(800f, 400f, 900f, 540f) }
        var landed = false
        compose.mainClock.autoAdvance = false
        activity.setContent { FlightLayer(listOf(card), art, geo) { landed = true } }
        compose.mainClock.advanceTimeByFrame()
        assertEquals(Color.RED, pixel(50f, 70f))
        compose.mainClock.advanceTimeBy(1000)
        assertEquals(Color.RED, pixel(850f, 470f))
        assertTrue(landed)
    }

    /**
     * An empty list shows a placeholder line instead of an empty overlay.
     */
    @Test fun emptyLogSaysSo() {
        activity.setContent { LogOverlay(emptyList()) }
        assertTrue(compose.shows("Noch nichts passiert."))
    }
}

package de.zenlavia.schotten.tv

import android.net.http.HttpResponseCache
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    @Before fun start() { server = startServer() }
    @After fun stop() = server.stop(0)

    @Test fun startShowsTheLobby() {
        val activity = launch()
        for (text in listOf("SCHOTTEN TOTTEN", "Schnelles Spiel", "Beitreten", "Regeln", "▲▼ wählen · ◀▶ im Raumcode · OK bestätigen")) {
            assertTrue(text, compose.shows(text))
        }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertNotNull(HttpResponseCache.getInstalled())
    }

    @Test fun quickGameSeatsYouAtTheTable() {
        val activity = launch()
        activity.press(OK)
        compose.waitFor("Warte auf die zweite Person — Raumcode", substring = true)
        assertTrue(activity.app.inGame)
        assertEquals(4, prefs().getString("room", "")!!.length)
    }
}

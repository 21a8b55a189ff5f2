/*
 * Runs the game's single screen: it reads the server URL and saved card set from shared
 * preferences, builds a GameClient and CardArt from them, and wires both into an AppState that
 * receives every client state update. Compose effects turn the client's state, selection and image
 * flows into AppState calls: refreshing, auto-claiming, showing the result and saving the chosen
 * set. The root box shows the lobby or the table, with flights and overlays drawn on top. Key
 * presses go to AppState first, and the system bars are hidden whenever the window regains focus.
 */
package de.zenlavia.schotten.tv

import android.net.http.HttpResponseCache
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.lifecycle.lifecycleScope
import de.zenlavia.schotten.core.CardArt
import de.zenlavia.schotten.core.FlightLayer
import de.zenlavia.schotten.core.GameClient
import de.zenlavia.schotten.core.Ink
import de.zenlavia.schotten.core.Server
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; onKeyDown reads it too, so it relies on onCreate having run first.
     */
    private lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Cache size is 40 shl 20 = 40 × 1,048,576 bytes (40 MiB) under cacheDir/http; runCatching
        // swallows an install failure so startup goes on without a cache.
        runCatching { HttpResponseCache.install(File(cacheDir, "http"), 40L shl 20) }

        val prefs = getSharedPreferences("schotten", MODE_PRIVATE)
        // The game server's base URL: the setting "server", else Server.BASE.
        val server = prefs.getString("server", null) ?: Server.BASE
        val client = GameClient(this, server)
        val art = CardArt(server)
        // Applies a saved set before composition starts; with no saved value CardArt keeps its own
        // default.
        prefs.getString("set", null)?.let { art.choose(it) }

        app = AppState(client, lifecycleScope)
        // Routes every state the client reports into AppState.track.
        client.onState = app::track

        // Loads the card images in the background.
        lifecycleScope.launch { art.loadAll() }

        setContent {
            val scope = rememberCoroutineScope()
            val s by client.state.collectAsState()
            val selected by client.selected.collectAsState()
            val imgs by art.images.collectAsState()

            // The art counts as ready once all images are loaded; re-evaluated
            // whenever the loaded images change.
            LaunchedEffect(imgs) { app.artReady = imgs.size >= art.total }

            // Keyed on both values, so a change to either reruns refresh and then maybeAutoClaim
            // with the newest state; a newer key cancels a still-running run.
            LaunchedEffect(s, selected) {
                app.refresh(s, selected)
                app.maybeAutoClaim(s)
            }
            // Reruns only when the over flag changes; if it changes again within the one-second
            // delay, the effect is cancelled and no result is shown.
            LaunchedEffect(s?.over) {
                if (s != null && s!!.over) {
                    delay(1000)
                    app.showResult()
                }
            }
            val setId by art.cardSet.collectAsState()
            // Falls back to the raw id as the display name when SETS has no match, and stores the
            // id under "set" so the next launch restores it.
            LaunchedEffect(setId) {
                app.setName = CardArt.SETS.firstOrNull { it.id == setId }?.name ?: setId
                prefs.edit().putString("set", setId).apply()
            }

            // One-time wiring of the callbacks that need scope / art
            LaunchedEffect(Unit) {
                // Cycles sets with wraparound: with 3 sets and the current at index 2, (2 + 1) % 3
                // = 0. An unknown current id gives -1, so it lands on index 0.
                app.onNextSet { art.choose(CardArt.SETS[(CardArt.SETS.indexOfFirst { it.id == art.cardSet.value } + 1) % CardArt.SETS.size].id) }
                // A saved room is prefilled only if it has exactly four characters.
                client.savedRoom?.takeIf { it.length == 4 }?.let { app.code = it.toCharArray() }
                // The joining flag ignores repeat requests while one is in flight and is cleared
                // after success or failure; a failure without a message gets the German fallback
                // text.
                app.onJoin { code ->
                    if (!app.joining) {
                        app.joining = true
                        app.joinError = null
                        scope.launch {
                            runCatching { client.join(scope, code, "") }
                                .onSuccess { app.enterGame() }
                                .onFailure { app.joinError = it.message ?: "Beitreten fehlgeschlagen" }
                            app.joining = false
                        }
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.linearGradient(listOf(Ink.feltTop, Ink.felt, Color(0xFF0A1512))))
                    .onGloballyPositioned { app.geo.origin = it.positionInWindow() },
                contentAlignment = Alignment.Center,
            ) {
                // The table once in a game with a known state, the lobby otherwise.
                if (app.inGame && s != null) TableScreen(s!!, imgs, app, selected)
                else LobbyScreen(app, imgs)
                // Drawn after the screen so flights appear above it; flightsDone is passed as the
                // completion callback.
                FlightLayer(app.flying, imgs, app.geo) { app.flightsDone() }
                // Overlays come last and sit on top; CARDS and RESULT draw nothing while the state
                // is null.
                when (app.overlay) {
                    Overlay.RULES -> RulesOverlay()
                    Overlay.LOG -> LogOverlay(s?.log ?: emptyList())
                    Overlay.CARDS -> s?.let { CardsOverlay(it) }
                    Overlay.RESULT -> s?.let { ResultOverlay(it) }
                    Overlay.NONE -> {}
                }
            }
        }
    }

    // Back goes to the app state first; every other key goes to its key handler.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // If AppState does not consume Back, the activity's default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) return if (app.onBack()) true else super.onKeyDown(keyCode, event)
        if (app.onKey(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    // Fullscreen: hide the system bars again whenever the window gains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // API 30+ uses the insets controller; older versions set the deprecated flags, where
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    companion object { const val SERVER = "https://cards.example" }
}

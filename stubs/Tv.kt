/*
 * Stand-in for the TV that hosts the app: runs MainActivity under Robolectric as a 1920×1080
 * television, turns the remote's keys typed one a line on standard input (up, down, left, right,
 * ok, back; an empty line only waits) into key events, lets the app run for about a second and
 * writes what the screen shows to a PNG, printing its path. Started by stubs/tv, not by the tests.
 */
package de.zenlavia.schotten.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import de.zenlavia.schotten.tv.MainActivity
import java.io.File
import java.time.Duration
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Tv {
    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        RuntimeEnvironment.getApplication().getSharedPreferences("schotten", Context.MODE_PRIVATE).edit()
            .putString("server", System.getProperty("server", "http://127.0.0.1:8765")).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Frames follow the looper's clock, so the table's endless pulse can't hold the looper.
        ShadowChoreographer.setPaused(true)
        val dir = File(System.getProperty("shots", "target/tv/${ProcessHandle.current().pid()}")).apply { mkdirs() }
        var n = 0
        // Network threads work in real time while the main looper's clock follows.
        fun tick() { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        fun shot() {
            repeat(10) { tick() }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File(dir, "screen-%03d.png".format(n++))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(file.absolutePath)
        }
        shot()
        // The app keeps running while the remote is idle, as on a TV.
        val lines = LinkedBlockingQueue<Optional<String>>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(Optional.of(it)) }
            lines.put(Optional.empty())
        }
        while (true) {
            val line = (lines.poll() ?: run { tick(); continue }).orElse(null) ?: break
            keys[line.trim().lowercase()]?.let { code ->
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            shot()
        }
    }
}

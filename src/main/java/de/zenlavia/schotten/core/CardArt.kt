package de.zenlavia.schotten.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Laedt die Kartenbilder (WebP) vom Server unter [base] und stellt die geladenen Bilder
 * als [Art] bereit.
 */
class CardArt(private val base: String) {
  private val _images = MutableStateFlow(Art(emptyMap()))
  val images: StateFlow<Art> = _images

  private var loaded = mapOf<String, ImageBitmap>()

  private val _set = MutableStateFlow(SETS.first().id)
  val cardSet: StateFlow<String> = _set

  // Rueckseite und Steine gelten fuer alle Editionen; je Clan gibt es die Wertekarten 1-9.
  private val shared = buildList {
    add(BACK)
    addAll(STONES)
  }
  /**
   * Six clans with values 1 to 9 give 54 faces; with the back and three stones, total is 58.
   */
  private val faces = CLANS.flatMap { clan -> (1..9).map { key(clan, it) } }
  private val names = shared + faces
  val total = names.size
  val complete get() = names.all { loaded.containsKey(it) }

  /** Wechselt die Edition: behaelt nur die gemeinsamen Bilder, die Kartenbilder werden neu geladen. */
  fun choose(set: String) {
    if (set == _set.value) return
    val keep = shared.toSet()
    // Only the shared images survive an edition change; the clan faces are removed so the loop
    // sees them as missing and fetches them from the new theme directory.
    loaded = loaded.filterKeys { it in keep }
    _images.value = Art(loaded)
    _set.value = set
  }

  /**
   * Laedt fehlende Bilder parallel nach, laeuft endlos. Schlaegt etwas fehl, wird mit
   * wachsender Pause erneut versucht; ist alles da, wartet die Schleife auf einen
   * Editionswechsel.
   */
  suspend fun loadAll() {
    var backoff = 2000L
    while (true) {
      val missing = names.filter {
        !loaded.containsKey(it)
      }
      if (missing.isEmpty()) {
        // With nothing missing, this blocks until the edition changes, then the loop finds the
        // removed faces missing again.
        snapshotWait()
        continue
      }
      val set = _set.value
      // Each missing image is fetched in its own coroutine; a failed fetch yields null and is
      // dropped, so one bad image never cancels the others and is retried on the next pass.
      val got = coroutineScope {
        missing.map { name ->
          async(Dispatchers.IO) { name to fetch(name, set) }
        }
        .mapNotNull { task -> task.await().let { (name, bitmap) ->
          bitmap?.let { name to it }
        } }
      }
      // Faces of an edition left during the pass are dropped and fetched again from the new one.
      val fresh = if (set == _set.value) got else got.filter { it.first in shared }
      if (fresh.isNotEmpty()) {
        loaded = loaded + fresh
        _images.value = Art(loaded)
      }
      Log.i(TAG, "${loaded.size}/${names.size} Kartenbilder geladen")

      if (complete) {
        // The pause resets only after a pass leaves every image loaded.
        backoff = 2000L
      } else {
        delay(backoff)
        // Pause doubles per incomplete pass: 2 s, 4 s, 8 s, 16 s, then stays at 30 s.
        backoff = (backoff * 2).coerceAtMost(30_000) // bis zu 30 s
      }
    }
  }

  /** Shared images lie outside the editions; faces are looked up in the pass's edition [set]. */
  private fun url(name: String, set: String): String = when (name) { in shared -> "$base/images/$name.webp"
                                                                     else -> "$base/images/themes/$set/$name.webp"
  }

  /** Wartet, bis eine andere Edition gewaehlt wird. */
  private suspend fun snapshotWait() { val snapshot = _set.value
    while (_set.value == snapshot) { delay(200) }
  }

  private suspend fun fetch(name: String, set: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
      val connection = URL(url(name, set)).openConnection() as HttpURLConnection
      connection.connectTimeout = 10_000
      connection.readTimeout = 20_000
      val bytes = connection.inputStream.use { it.readBytes() } // kann einbrechen, ZB bei TimeOut
      connection.disconnect()
      val options = BitmapFactory.Options().apply {
        // Decodes at half width and height, a quarter of the pixels.
        inSampleSize = 2
        inPreferredConfig = Bitmap.Config.ARGB_8888
      }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
    }.onFailure { Log.w(TAG, "Bild $name nicht geladen: ${it.message}") }.getOrNull()
  }

  companion object {
    private const val TAG = "SchottenArt"
    const val BACK = "card-back"

    /** Die sechs Clans; der Index entspricht Card.clan. */
    val CLANS = listOf("crimson", "cobalt", "emerald", "gold", "violet", "charcoal")

    val STONES = listOf(STONE_OPEN, STONE_MINE, STONE_THEIRS)
    const val STONE_OPEN = "stone-open"
    const val STONE_MINE = "stone-down"
    const val STONE_THEIRS = "stone-up"

    /** Eine Kartenedition: Verzeichnisname und Anzeigename. */
    data class Set(val id: String, val name: String)

    val SETS = listOf(
      Set("Schotten", "Schotten"),
      Set("pancake-heist", "Pfannkuchen"),
      Set("moon-cheese-expedition", "Mondk\u00e4se"),
    )

    /** Bildschluessel der Karte; ohne Clan oder Wert die Rueckseite. */
    fun key(card: Card): String =
      if (card.clan != null && card.value != null) key(CLANS[card.clan.coerceIn(0, CLANS.lastIndex)], card.value) else BACK

    fun key(clan: String, value: Int): String = "card-$clan-$value"
  }
}

/*
 * Compose display helpers for cards and stones; nothing here changes game state. CardFace and
 * StoneDisc pick an image key from CardArt, look the bitmap up through Art.get, and fall back to a
 * plain felt background or no image when the lookup returns null. Glows and rings are drawBehind
 * modifiers chained before any clip, so they can paint outside the element's bounds. rememberPulse
 * supplies an animated 0.4..1 value that callers can pass around as State.
 */
package de.zenlavia.schotten.core

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * effekte, puls, karten-face — hier wird NICHTS gespielt, nur dargestellt.
 */

val NoPulse: State<Float> = mutableStateOf(1f)

/** Langsamer Puls 0.4..1. */
@Composable
fun rememberPulse(): State<Float> {
    // Reverse repeat runs 0.4→1 and back, each leg 950 ms, so one full pulse cycle takes 1900 ms.
    val t = rememberInfiniteTransition(label = "puls")
    return t.animateFloat(
        initialValue = 0.4f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(950), RepeatMode.Reverse),
        label = "puls",
    )
}

/**
 * The Dp number is reused unchanged as sp, so 14.dp becomes a font size of 14.sp.
 */
private fun ts(size: Dp, color: Color, weight: FontWeight) = TextStyle(
    color = color,
    fontSize = size.value.sp,
    fontWeight = weight,
)

@Composable
fun Label(
    text: String,
    size: Dp = 14.dp,
    color: Color = Ink.text,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // ts has no alignment parameter, so textAlign is added afterwards with a style copy.
    BasicText(
        text = text,
        modifier = modifier,
        style = ts(size, color, fontWeight).copy(textAlign = textAlign),
        maxLines = maxLines,
    )
}

/** Mehrschichtige glühende Außenkante + feine helle Linie an der Kante. */
fun Modifier.halo(color: Color, strength: () -> Float, radius: Dp): Modifier = drawBehind {
    // strength is read inside the draw lambda, so a changing value only needs a redraw, not a
    // recomposition.
    val r = radius.toPx()
    val s = strength()
    val ringW = size.height * 0.05f
    val layers = 16
    // Draws from the outermost layer inward. Alpha is 0.7·s·(1−i/16)², so layer 16 is invisible
    // and layer 8 gets 0.175·s, which fades the glow outward. Example: at 200 px height, ringW is
    // 10 px, layers sit 0.625 px apart and each stroke is 1.5 px wide, so neighbouring bands
    // overlap and blend.
    for (i in layers downTo 1) {
        val spread = ringW * (i.toFloat() / layers)
        drawRoundRect(
            color = color.copy(alpha = 0.7f * s * (1f - i.toFloat() / layers).let { it * it }),
            topLeft = Offset(-spread, -spread),
            size = Size(size.width + 2 * spread, size.height + 2 * spread),
            cornerRadius = CornerRadius(r + spread),
            style = Stroke(width = ringW / layers * 2.4f),
        )
    }
    // A thin bright line just outside the edge; its alpha runs from 0.7 to 1.0 as s goes from 0 to
    // 1.
    val inset = size.height * 0.014f
    drawRoundRect(
        color = color.copy(alpha = 0.7f + 0.3f * s),
        topLeft = Offset(-inset, -inset),
        size = Size(size.width + 2 * inset, size.height + 2 * inset),
        cornerRadius = CornerRadius(r + inset),
        style = Stroke(width = inset * 1.7f),
    )
}

/** Goldener Ring (nur wenn [active]). */
fun Modifier.ringed(active: Boolean, radius: Dp): Modifier = drawBehind {
    if (!active) return@drawBehind
    val r = radius.toPx()
    // The path lies 3 dp outside the edge, and the 3 dp stroke is centred on it, so it covers 1.5
    // dp to 4.5 dp beyond the element.
    val off = 3.dp.toPx()
    drawRoundRect(
        color = Ink.goldLight,
        topLeft = Offset(-off, -off),
        size = Size(size.width + 2 * off, size.height + 2 * off),
        cornerRadius = CornerRadius(r + off),
        style = Stroke(width = 3.dp.toPx()),
    )
}

/**
 * Eine Karte: Bild aus [art] (abgerundet), Fallback Rückseite, optionaler
 * glühender Halo in [ring] bei Auswahl oder [boosted], abgedunkelt bei [dim],
 * unsichtbar bei [spent].
 */
@Composable
fun CardFace(
    art: Art,
    card: Card?,            // null = Rückseite
    height: Dp,
    selected: Boolean = false,
    dim: Boolean = false,
    boosted: Boolean = false,
    ring: Color = Ink.gold,
    spent: Boolean = false,
    pulse: State<Float> = NoPulse,
    modifier: Modifier = Modifier,
) {
    // The width is 71.4 % of the height, so a 100 dp card is 71.4 dp wide with 6 dp corners.
    val w = height * 0.714f
    val radius = height * 0.06f
    // Scaling happens in graphicsLayer, so a selected card grows by 5 % visually without changing
    // its layout size or pushing its neighbours.
    val lift = animateFloatAsState(if (selected) 1.05f else 1f, label = "karte")
    // A null card shows the back image.
    val key = card?.let { CardArt.key(it) } ?: CardArt.BACK
    val bmp = art.get(key)

    var m = modifier
        .graphicsLayer { scaleX = lift.value; scaleY = lift.value }
        .size(w, height)
        .alpha(if (spent) 0f else 1f)
    // Selection gives the halo full strength, boosted alone gives 0.7, and a spent card gets no
    // halo.
    if ((selected || boosted) && !spent) {
        m = m.halo(ring, { if (selected) 1f else 0.7f }, radius)
    }
    // The clip comes after halo in the chain, so the glow outside the bounds is not cut off. Only
    // the image, the background and the dim overlay are rounded.
    m = m.clip(RoundedCornerShape(radius))
        .background(if (bmp == null) Ink.felt else Color.Transparent)

    Box(modifier = m, contentAlignment = Alignment.Center) {
        if (bmp != null) {
            Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The overlay is drawn over the image, inside the rounded clip.
        if (dim) Box(Modifier.fillMaxSize().background(Color(0x8C040A08)))
    }
}

/** Leerer Kartenplatz. */
@Composable
fun EmptySlot(height: Dp, modifier: Modifier = Modifier) {
    // Uses the same proportions as CardFace, so an empty slot occupies exactly one card's space.
    val w = height * 0.714f
    val radius = height * 0.06f
    Box(
        modifier = modifier.size(w, height)
            .clip(RoundedCornerShape(radius))
            .background(Color(0x0AFFFFFF))
            .border(1.dp, Color(0x24C6A05A), RoundedCornerShape(radius)),
    )
}

/** Scheiben-Stein mit Nummer [n]; Bild je nach [owner], optionaler Glanz- und Claim-Ring. */
@Composable
fun StoneDisc(
    art: Art,
    n: Int,
    owner: Boolean?,        // null = offen
    boosted: Boolean,
    claiming: Boolean,
    size: Dp,
    pulse: State<Float> = NoPulse,
    modifier: Modifier = Modifier,
) {
    val key = when (owner) {
        true -> CardArt.STONE_MINE
        false -> CardArt.STONE_THEIRS
        null -> CardArt.STONE_OPEN
    }
    var m: Modifier = modifier.size(size)
    // The glow is drawn only for open stones. With an 8 dp stroke centred 8 dp outside the rim, it
    // spans 4 dp to 12 dp beyond the disc.
    if (boosted && owner == null) {
        m = m.drawBehind {
            val r = (this.size.minDimension / 2)
            drawCircle(
                color = Ink.goldLight.copy(alpha = 0.55f),
                radius = r + 8.dp.toPx(),
                style = Stroke(width = 8.dp.toPx()),
            )
        }
    }
    // The claim ring, centred 4 dp outside the rim, is chained after the glow, so it is painted on
    // top of the glow's inner edge when both apply.
    if (claiming) {
        m = m.drawBehind {
            drawCircle(
                color = Ink.goldLight,
                radius = this.size.minDimension / 2 + 4.dp.toPx(),
                style = Stroke(width = 3.dp.toPx()),
            )
        }
    }

    Box(modifier = m, contentAlignment = Alignment.Center) {
        val bmp = art.get(key)
        // Without a bitmap, only the number is shown.
        if (bmp != null) Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        // The number's font size is 34 % of the disc size, so a 40 dp disc gets 13.6 sp text.
        Label("$n", size = size * 0.34f, color = Color(0xFF3C2A16), fontWeight = FontWeight.Bold)
    }
}

package de.zenlavia.schotten.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.schotten.core.Ink
import de.zenlavia.schotten.core.Label
import de.zenlavia.schotten.core.ringed

/** A rounded dark panel with a thin edge. */
@Composable
fun Panel(modifier: Modifier = Modifier, padding: Dp = 16.dp, content: @Composable () -> Unit) {
    // The padding comes after the background and border, so the content is inset while the rounded
    // panel fills the whole modifier bounds.
    Box(
        modifier = modifier
            .background(Ink.panel, RoundedCornerShape(16.dp))
            .border(1.dp, Ink.panelEdge, RoundedCornerShape(16.dp))
            .padding(padding),
        content = { content() },
    )
}

/**
 * A big button. [focused] fills it with a [gold] gradient and adds the focus ring.
 */
@Composable
fun TvButton(
    text: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
    gold: Color = Ink.gold,
    enabled: Boolean = true,
    muted: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    val fill = if (focused) {
        Brush.verticalGradient(listOf(gold.copy(alpha = 0.95f), gold.copy(alpha = 0.75f)))
    } else {
        // These two fills are near-opaque, so the unselected button stays readable on any
        // backdrop.
        Brush.verticalGradient(listOf(Color(0xF2223F38), Color(0xF2152A25)))
    }
    // Modifier order matters here: the ring is drawn outside the fill, and the padding comes last
    // so it sits inside the border. Muted mode shrinks the padding to 11 by 4 dp and the text to
    // 13 dp.
    Box(
        modifier = modifier
            .ringed(focused, 14.dp)
            .background(fill, shape)
            .border(1.dp, if (focused) Ink.goldLight else Ink.panelEdge, shape)
            .padding(horizontal = if (muted) 11.dp else 26.dp, vertical = if (muted) 4.dp else 14.dp),
        contentAlignment = Alignment.Center,
        content = {
            Label(
                text = text,
                size = if (muted) 13.dp else 17.dp,
                color = when {
                    // The disabled check is tested first, so a button that is both selected and
                    // disabled still shows dim text over the gold fill.
                    !enabled -> Ink.dim
                    focused -> Color(0xFF1B2018)
                    else -> Ink.text
                },
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            )
        },
    )
}

/** A row of code characters; [focusIndex] marks one of them. */
@Composable
fun CodeBox(code: CharArray, focusIndex: Int?, editing: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When focusIndex is null or outside 0 until code.size, no cell matches, so none is marked.
        // Negative values are ignored the same way.
        code.forEachIndexed { i, ch ->
            val hot = focusIndex == i
            val shape = RoundedCornerShape(12.dp)
            // ringed comes before size, so the focus ring wraps the fixed 58 by 56 dp box, not the
            // space around it, and it shows only on the highlighted cell while the code is
            // not being edited.
            Box(
                modifier = Modifier
                    .ringed(hot && !editing, 12.dp)
                    .size(width = 58.dp, height = 56.dp)
                    .background(
                        if (hot && editing) Ink.gold.copy(alpha = 0.22f) else Color(0xB8081410),
                        shape,
                    )
                    .border(1.dp, if (hot && editing) Ink.gold else Ink.panelEdge, shape),
                contentAlignment = Alignment.Center,
            ) {
                Label(
                    text = ch.toString(),
                    size = 26.dp,
                    color = if (hot && editing) Ink.goldLight else Ink.text,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Full-screen scrim with a centered panel holding the overlay content. */
@Composable
fun OverlayScrim(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Ink.backdrop),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is capped at 940 dp wide but shrinks to fit its content. The 32 dp padding is
        // applied inside the border.
        Box(
            modifier = Modifier
                .widthIn(max = 940.dp)
                .background(Color(0xF50E1F1A), RoundedCornerShape(22.dp))
                .border(1.dp, Ink.panelEdge, RoundedCornerShape(22.dp))
                .padding(32.dp),
        ) { content() }
    }
}

/** One line of a rules list: bold headline + supporting text. */
@Composable
fun RuleLine(head: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Label(head, size = 19.dp, color = Ink.goldLight, fontWeight = FontWeight.Bold)
        Label(body, size = 16.dp, color = Ink.dim)
    }
}

/** A small centered hint line. */
@Composable
fun KeyHint(text: String, modifier: Modifier = Modifier) {
    // The fixed 620 dp width is added after the caller's modifier, so long hints wrap and are
    // centred within that width.
    Label(text, size = 15.dp, color = Ink.dim, textAlign = TextAlign.Center,
        modifier = modifier.width(620.dp))
}

/*
 * Draws the lobby, the game table and the overlays of a two-player card game for a TV screen, plus
 * a layout that shrinks its content to fit the screen. TableScreen works out a card height from
 * the space it has, then passes the sizes down to HandColumn and to one StoneColumn per stone, and
 * each StoneColumn draws a Side stack above and below a StoneDisc. Which button or card looks
 * focused is read from AppState (lobbyRow, lobbyCol, editingCode, focus), and every card on the
 * hand or board reports its on-screen rectangle to app.geo after layout. The header and footer
 * heights are measured after layout and written back into the table's size budget, so the table
 * recomposes once those measurements arrive.
 */
package de.zenlavia.schotten.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import de.zenlavia.schotten.core.Art
import de.zenlavia.schotten.core.Card
import de.zenlavia.schotten.core.CardArt
import de.zenlavia.schotten.core.CardFace
import de.zenlavia.schotten.core.EmptySlot
import de.zenlavia.schotten.core.Formation
import de.zenlavia.schotten.core.GameState
import de.zenlavia.schotten.core.Ink
import de.zenlavia.schotten.core.Label
import de.zenlavia.schotten.core.StoneDisc
import de.zenlavia.schotten.core.cardRect
import de.zenlavia.schotten.core.formName
import de.zenlavia.schotten.core.index
import de.zenlavia.schotten.core.rememberPulse

@Composable
fun LobbyScreen(app: AppState, art: Art) {
    // Wrapping the column in Anpassen scales the whole lobby down as a unit when its natural
    // height or width exceeds the screen, instead of clipping it.
    Anpassen(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Label("EIN GRENZSTREIT FÜR ZWEI", 14.dp, Ink.dim, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Label("SCHOTTEN TOTTEN", 46.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Label(
                "Neun Teller liegen zwischen euch. Wer an einem die stärkere Dreierformation aufstellt, nimmt ihn.",
                17.dp,
                Ink.dim,
                modifier = Modifier.width(680.dp),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(26.dp))
            // Dekorative Beispielkarten
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each pair is (clan index, value) for a purely decorative card; all five are
                // built with id -1.
                listOf(0 to 3, 1 to 4, 2 to 5, 3 to 9, 4 to 7).forEach { (c, v) ->
                    CardFace(art, Card(-1, c, v), 96.dp)
                }
            }
            Spacer(Modifier.height(30.dp))
            // Lobby focus works as a grid: row 0 is this button, row 1 is the code boxes plus
            // Beitreten, and row 2 is Regeln; while the code is being edited, no button shows
            // focus.
            TvButton("Schnelles Spiel", focused = app.lobbyRow == 0 && !app.editingCode)
            Spacer(Modifier.height(16.dp))
            Label("— oder gemeinsam im Raum —", 14.dp, Ink.dim)
            Spacer(Modifier.height(12.dp))
            // Raumcode und Beitreten in einer Zeile
            Row(verticalAlignment = Alignment.CenterVertically) {
                // On row 1, lobbyCol 4 belongs to the Beitreten button, and coerceAtMost(3) still
                // hands CodeBox index 3 in that case; CodeBox receives null on every other row.
                CodeBox(
                    app.code,
                    focusIndex = if (app.lobbyRow == 1) app.lobbyCol.coerceAtMost(3) else null,
                    editing = app.editingCode,
                )
                Spacer(Modifier.width(14.dp))
                TvButton(
                    "Beitreten",
                    focused = app.lobbyRow == 1 && app.lobbyCol == 4 && !app.editingCode,
                )
            }
            Spacer(Modifier.height(16.dp))
            TvButton("Regeln", focused = app.lobbyRow == 2 && !app.editingCode, muted = true)
            Spacer(Modifier.height(20.dp))
            // The checks run in priority order, so a running join hides any error and an error
            // hides the art-loading notice; when none applies, the label gets an empty string.
            val status = when {
                app.joining -> "Verbinde…"
                app.joinError != null -> app.joinError!!
                !app.artReady -> "Kartenbilder werden geladen…"
                else -> ""
            }
            Label(status, 15.dp, if (app.joinError != null) Ink.bad else Ink.dim)
            Spacer(Modifier.height(10.dp))
            KeyHint("▲▼ wählen · ◀▶ im Raumcode · OK bestätigen")
        }
    }
}

@Composable
fun TableScreen(s: GameState, art: Art, app: AppState, selected: Int?) {
    // The horizontal and vertical padding is taken off before BoxWithConstraints reports maxWidth
    // and maxHeight, so all size budgets below already exclude it.
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 6.dp)) {
        // Kartenmaße aus dem verfügbaren Platz ableiten.
        val gap = 6.dp
        val density = LocalDensity.current
        // Höhe von Kopf und Fuß zusammen: Startwert ist eine Schätzung, gemessen wird unten.
        val chromeH = remember { mutableStateOf(72.dp) }
        // The divisor 3.8 is the height of one stone column in card heights when stacks use the
        // minimum offset: two sides of 1 + 2 × 0.24 = 1.48, the 0.52 stone disc and two 0.16 form
        // labels give 2.96 + 0.52 + 0.32 = 3.8. The 2 dp spacers are left out. chromeH starts at
        // the 72 dp estimate until the measured header and footer heights replace it.
        val byHeight = (maxHeight - chromeH.value) / 3.8f
        // Width budget: eight gaps between nine stones plus the gap to the hand lane, divided by
        // 7.32564 card heights for the stone columns and the hand lane together.
        val byWidth = (maxWidth - 8 * gap - HAND_GAP) / 7.32564f
        // The width divisor 7.32564 is nine stone columns of 0.714 card heights (6.426) plus a
        // hand lane of 1.26 × 0.714 = 0.89964. The tighter of the two budgets wins and is then
        // clamped to 58–210 dp. Example: 760 dp of height gives 200 dp, and 1338 dp of usable
        // width gives about 182.6 dp, so cardH is about 182.6 dp.
        val cardH = minOf(byHeight, byWidth).coerceIn(58.dp, 210.dp)
        // The slack is zero when height is the binding budget and positive when width is. It turns
        // negative when the 58 dp floor forces cards larger than the height allows, and then the
        // coerceIn below pins the stack step to minStep.
        val slack = (maxHeight - chromeH.value) - 3.8f * cardH
        val minStep = MIN_OFFSET * cardH
        // A quarter of the slack widens the card offset in a stack, but never below MIN_OFFSET
        // card heights nor above one full card height. Example: cardH 100 dp and slack 40 dp give 24
        // + 10 = 34 dp.
        val stackStep =
            (minStep + slack / 4)
                .coerceIn(minStep, cardH)
        // Stone diameter and card width both scale with cardH; the card width uses the same 0.714
        // ratio that the width budget assumes.
        val stone = 0.52f * cardH
        val cardW = 0.714f * cardH
        val pulse = rememberPulse()
        // Gemessene Pixelhöhen von Kopf und Fuß.
        val topPx = remember { mutableIntStateOf(0) }
        val botPx = remember { mutableIntStateOf(0) }

        // Keyed on both measured pixel heights, the effect reruns whenever either one changes. It
        // converts their sum to dp and stores it in chromeH, which recomputes byHeight and the
        // card size on the next composition.
        LaunchedEffect(topPx.intValue, botPx.intValue) {
            chromeH.value = with(density) { (topPx.intValue + botPx.intValue).toDp() }
        }

        Column(Modifier.fillMaxSize()) {
            // ---- Kopf: Gegner (mit Verbindungspunkt), Raum, Stand, Buttons ----
            Box(Modifier.fillMaxWidth().onGloballyPositioned { topPx.intValue = it.size.height }) {
                // The Box around the header exists only to report its laid-out pixel height into
                // topPx.
                TableHead(s, app)
            }

            // ---- Mitte: Hand und Steine teilen sich die Tischfläche ----
            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The hand lane sits left of the stones and takes a fixed width from cardW, while
                // the weighted row of stones gets whatever width remains.
                HandColumn(s, art, app, selected, cardH, cardW, pulse)
                Spacer(Modifier.width(HAND_GAP))
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.CenterVertically) {
                    // One StoneColumn is drawn per entry of s.stones, indexed by position; the
                    // width budget above assumes nine.
                    repeat(s.stones.size) { i ->
                        StoneColumn(
                            s, art, app, i, cardH, stackStep, stone, selected, pulse,
                        )
                    }
                }
            }

            // ---- Fuß: Status und Hinweise ----
            Row(
                Modifier.fillMaxWidth().onGloballyPositioned { botPx.intValue = it.size.height },
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Label(statusText(s, selected), 16.dp, Ink.text)
                Spacer(Modifier.width(14.dp))
                Label(hintText(app, selected), 14.dp, Ink.dim)
            }
        }
    }
}

// ================= Handleiste =================

/** Breite der Handleiste im Verhältnis zur Kartenbreite. */
private const val HAND_LANE = 1.26f

/** Kleinster Versatz der Karten in einem Stapel, bezogen auf die Kartengröße. */
private const val MIN_OFFSET = 0.24f

/** Freiraum zwischen Handleiste und Kartenstapeln. */
private val HAND_GAP = 14.dp

@Composable
private fun HandColumn(
    s: GameState, art: Art, app: AppState, selected: Int?,
    cardH: Dp, cardW: Dp, pulse: State<Float>,
) {
    // The lane is 1.26 card widths, so a card lifted sideways by 0.26 card widths still stays
    // inside the lane.
    val laneW = HAND_LANE * cardW
    // The Pass target appears among the hand targets only when passing is the move, and then the
    // fanned cards are replaced by a single Passen button.
    val passing = Target.Pass in app.board.hand
    Box(Modifier.width(laneW), contentAlignment = Alignment.CenterStart) {
        if (passing) {
            TvButton("Passen", focused = app.focus == Target.Pass, muted = true)
        } else {
            // Die Handkarten liegen senkrecht gefächert, jede um einen halben
            // Kartenschritt unter der vorigen versetzt.
            val step = cardH * 0.5f
            // The box height is the fanned stack: each extra card adds half a card height and the
            // last adds a full one. An empty hand clamps to one card height; five cards give 3 card
            // heights.
            Box(Modifier.height(((s.hand.size - 1).coerceAtLeast(0) * 0.5f + 1f) * cardH)) {
                // key(c.id) ties each card's animation state to the card itself. When a card
                // leaves the hand, the remaining cards keep their current offsets and animate to
                // their new index.
                s.hand.forEachIndexed { i, c ->
                    key(c.id) {
                        // A card lifts when it has focus or is the selected one, and zIndex 1
                        // draws a lifted card above its overlapping neighbours.
                        val focused = app.focus == Target.Hand(i)
                        val selThis = selected == i
                        val up = focused || selThis
                        // Herausziehen und Nachrücken werden animiert.
                        val lift by animateDpAsState(
                            if (up) cardW * 0.26f else 0.dp, tween(180), label = "heraus",
                        )
                        // The vertical offset is half a card height per index, so with cardH 100
                        // dp the card at index 2 moves toward 100 dp over 260 ms.
                        val shift by animateDpAsState(
                            step * i, tween(260), label = "nachrücken",
                        )
                        // Jede Handkarte meldet ihre Lage auf dem Bildschirm.
                        CardFace(
                            art, c, cardH, focused, boosted = selThis,
                            pulse = pulse,
                            modifier = Modifier
                                .zIndex(if (up) 1f else 0f)
                                .offset(x = lift, y = shift)
                                .onGloballyPositioned {
                                    // Each layout pass overwrites this card's rectangle in the
                                    // inHand map under its id.
                                    app.geo.mark(app.geo.inHand, c.id, it.cardRect())
                                },
                        )
                    }
                }
            }
        }
    }
}

// ================= Kopf =================

@Composable
private fun Dot(online: Boolean) {
    Box(Modifier.size(9.dp).background(if (online) Ink.good else Color(0xFF44554C), CircleShape))
}

@Composable
private fun TableHead(s: GameState, app: AppState) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // getOrElse supplies a value when a list has no entry for the opponent's index: offline
        // for the dot and "Gegner" for the name.
        Dot(s.online.getOrElse(s.opponent) { false })
        Label(
            s.names.getOrElse(s.opponent) { "Gegner" }, 15.dp,
            if (s.turn == s.opponent) Ink.goldLight else Ink.text, FontWeight.Bold,
        )
        Label("${s.oppHand.size} Karten", 14.dp, Ink.gold)
        Label("·  Raum ${s.room}  ·  Runde ${s.round}", 13.dp, Ink.dim)
        // Wins are shown from this player's side first, then the opponent's, with 0 for a missing
        // entry.
        Label(
            "${s.wins.getOrElse(s.you) { 0 }} : ${s.wins.getOrElse(s.opponent) { 0 }}",
            16.dp, Ink.goldLight, FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        Label("Stapel ${s.deckCount}", 13.dp, Ink.dim)
        // The five header buttons map in order to Head(0) through Head(4); the focus target index
        // has to match this order.
        TvButton("Motiv: ${app.setName}", focused = app.focus == Target.Head(0), muted = true)
        TvButton("Steine: ${if (app.autoClaim) "auto" else "Hand"}", focused = app.focus == Target.Head(1), muted = true)
        TvButton("Karten", focused = app.focus == Target.Head(2), muted = true)
        TvButton("Verlauf", focused = app.focus == Target.Head(3), muted = true)
        TvButton("Regeln", focused = app.focus == Target.Head(4), muted = true)
    }
}

// ================= Ein Stein und seine zwei Stapel =================

@Composable
private fun StoneColumn(
    s: GameState, art: Art, app: AppState, i: Int,
    cardH: Dp, stackStep: Dp, stone: Dp, selected: Int?,
    pulse: State<Float>,
) {
    val stoneState = s.stones[i]
    // Beide Stapel gleich groß: Platz für drei versetzt liegende Karten.
    val colW = 0.714f * cardH
    // Both Sides get the same fixed box of two stack steps plus one card, which fits three offset
    // cards, so every stone column keeps the same height no matter how many cards are played.
    val colH = stackStep * 2 + cardH
    val focused = app.focus == Target.Stone(i)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The column is mirrored around the stone: the opponent's formation label and stack are
        // above the disc, and this player's are below it.
        FormLabel(stoneState.forms.getOrNull(s.opponent), cardH)
        Side(
            art,
            stoneState.cards.getOrElse(s.opponent) { emptyList() },
            mine = false,
            claimedBy = stoneState.claimed,
            player = s.opponent, cardH, stackStep, colW, colH, app, selectable = false, pulse,
        )
        Spacer(Modifier.height(2.dp))
        // The disc shows the stone as i + 1. Its claim argument is null while unclaimed (claimed <
        // 0), true when claimed by this player and false when claimed by the opponent.
        StoneDisc(
            art,
            i + 1,
            if (stoneState.claimed < 0) null else stoneState.claimed == s.you,
            i in s.claimable,
            focused,
            stone,
            pulse,
        )
        Spacer(Modifier.height(2.dp))
        Side(
            art,
            stoneState.cards.getOrElse(s.you) { emptyList() },
            mine = true,
            claimedBy = stoneState.claimed,
            player = s.you, cardH, stackStep, colW, colH, app,
            // Der Ablageplatz wird nur markiert, wenn eine Handkarte gewählt ist.
            selectable = focused && selected != null,
            pulse,
        )
        FormLabel(stoneState.forms.getOrNull(s.you), cardH)
    }
}

/** Name und Summe der Formation an einer Seite. */
@Composable
private fun FormLabel(f: Formation?, cardH: Dp) {
    // The label box keeps its 0.16 card-height height even when there is no formation, which holds
    // the column height inside the 3.8 budget.
    Box(Modifier.height(cardH * 0.16f), contentAlignment = Alignment.Center) {
        if (f != null) Label(formName(f.rank) + " " + f.sum, cardH * 0.10f, Ink.dim, maxLines = 1)
    }
}

@Composable
private fun Side(
    art: Art, list: List<Card>, mine: Boolean, claimedBy: Int, player: Int,
    cardH: Dp, stackStep: Dp, w: Dp, h: Dp, app: AppState, selectable: Boolean,
    pulse: State<Float>,
) {
    Box(Modifier.size(w, h)) {
        // An empty side shows its placeholder at the edge next to the stone: the top for this
        // player's stack below the disc, the bottom for the opponent's stack above it.
        if (list.isEmpty()) EmptySlot(cardH, Modifier.align(if (mine) Alignment.TopCenter else Alignment.BottomCenter))
        list.forEachIndexed { pos, c ->
            // Eigene Karten wachsen vom Stein weg nach unten, die des Gegners nach oben.
            val slot = if (mine) pos else 2 - pos
            // A stone claimed by this side's player raises its cards and gives them the light
            // ring, a stone claimed by the other player dims them, and an unclaimed stone
            // (claimedBy -1) does neither.
            CardFace(
                art, c, cardH,
                dim = claimedBy >= 0 && claimedBy != player,
                boosted = claimedBy >= 0 && claimedBy == player,
                ring = if (claimedBy >= 0 && claimedBy == player) Ink.goldLight else Ink.gold,
                spent = c.id in app.flyingIds,
                pulse = pulse,
                // Jede Karte meldet ihre Lage auf dem Tisch.
                modifier = Modifier.offset(y = stackStep * slot).onGloballyPositioned {
                    app.geo.mark(app.geo.onBoard, c.id, it.cardRect())
                },
            )
        }
        // The marker is drawn only while a slot is free. Its offset counts from the stone-side
        // edge, downward for this player and upward for the opponent, so it lands on the next
        // position a card would take.
        if (selectable && list.size < 3) {
            // Rahmen am nächsten freien Platz zeigt, wohin die gewählte Karte kommt.
            Box(
                Modifier.align(if (mine) Alignment.TopCenter else Alignment.BottomCenter)
                    .offset(y = if (mine) stackStep * list.size else -stackStep * list.size)
                    .size(w, cardH)
                    .border(2.dp, Ink.goldLight, RoundedCornerShape(cardH * 0.06f)),
            )
        }
    }
}

// ================= Status und Hinweise =================

private fun statusText(s: GameState, selected: Int?): String = when {
    // The branch order sets precedence: waiting for a second player beats a finished round, which
    // beats the turn checks, and a selected card beats the claimable-stones notice.
    s.waiting -> "Warte auf die zweite Person — Raumcode ${s.room}"
    s.over -> if (s.roundWon < 0) "Runde unentschieden." else "${s.names.getOrElse(s.roundWon) { "?" }} gewinnt die Runde."
    !s.myTurn -> "${s.names.getOrElse(s.opponent) { "Gegner" }} ist am Zug."
    !s.canPlay -> "Du kannst nichts mehr legen — passen."
    selected != null -> "An welchen Stein?"
    // Singular and plural are joined from fragments: 1 gives "1 Stein steht", 2 gives "2 Steine
    // stehen".
    s.claimable.isNotEmpty() -> "Du bist am Zug. ${s.claimable.size} Stein${if (s.claimable.size > 1) "e stehen" else " steht"} zum Nehmen bereit."
    else -> "Du bist am Zug — wähle eine Handkarte."
}

private fun hintText(app: AppState, selected: Int?): String = when {
    // With no focus, the hint points upward to the header buttons; a selected card outranks stone
    // focus, because placing it comes before claiming.
    app.focus == null -> "▲ Karten · Verlauf · Regeln"
    selected != null -> "◀▶ Stein · OK legen · Zurück abwählen"
    app.focus is Target.Stone -> "◀▶ Stein · OK nehmen"
    else -> "◀▶ Karte · ▲▼ Reihe · OK wählen"
}

// ================= Overlays =================

@Composable
fun RulesOverlay() = OverlayScrim(ComposableSingletons.rulesSheet)

@Composable
fun LogOverlay(log: List<String>) = OverlayScrim {
    // The log is scrollable because it can grow without limit, unlike the other overlays.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Label("Verlauf", 26.dp, Ink.goldLight, FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        if (log.isEmpty()) Label("Noch nichts passiert.", 16.dp, Ink.dim)
        // Neueste Einträge zuerst.
        log.asReversed().forEach { Label(it, 16.dp, Ink.dim, modifier = Modifier.padding(vertical = 3.dp)) }
        Spacer(Modifier.height(8.dp))
        KeyHint("OK oder Zurück schließt")
    }
}

@Composable
fun CardsOverlay(s: GameState) = OverlayScrim {
    // Collects the index of every card lying at any stone on either side, skipping cards whose
    // index is null.
    val played = buildSet {
        s.stones.forEach { st -> st.cards.forEach { l -> l.forEach { c -> c.index?.let { add(it) } } } }
    }
    // Cards in this player's hand are collected the same way, so the grid can frame them.
    val mine = buildSet { s.hand.forEach { c -> c.index?.let { add(it) } } }
    // Six colours are picked by clan position, so clan cl uses clanColor[cl].
    val clanColor = listOf(
        0xFFB82E3A, 0xFF2464B4, 0xFF27865E, 0xFFD19A22, 0xFF754AA5, 0xFF505A65,
    ).map { Color(it) }
    Column {
        Label("Was noch draußen ist", 26.dp, Ink.goldLight, FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        CardArt.CLANS.forEachIndexed { cl, name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label(name, 14.dp, Ink.dim, modifier = Modifier.width(96.dp), textAlign = TextAlign.End)
                Spacer(Modifier.width(10.dp))
                (1..9).forEach { v ->
                    val i = cl * 9 + v
                    // Drei Zustände: an einem Stein / auf deiner Hand / noch draußen.
                    val gone = i in played
                    Box(
                        Modifier
                            .padding(3.dp)
                            .size(44.dp, 58.dp)
                            .then(if (i in mine) Modifier.border(2.dp, Ink.goldLight, RoundedCornerShape(6.dp)) else Modifier)
                            .background(clanColor[cl].copy(alpha = if (gone) 0.14f else 1f), RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Label(v.toString(), 18.dp, Color.White.copy(alpha = if (gone) 0.2f else 1f), FontWeight.Bold)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Label(
            "hell — irgendwo im Stapel oder auf der gegnerischen Hand · umrandet — auf deiner Hand · blass — liegt an einem Stein",
            14.dp, Ink.dim,
        )
        Spacer(Modifier.height(8.dp))
        KeyHint("OK oder Zurück schließt")
    }
}

@Composable
fun ResultOverlay(s: GameState) = OverlayScrim {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Match results are checked before round results, and a negative winner or roundWon means
        // a draw.
        val title = when {
            s.matchOver && s.winner < 0 -> "Unentschieden"
            s.matchOver && s.winner == s.you -> "Du gewinnst das Match!"
            s.matchOver -> "${s.names.getOrElse(s.winner) { "?" }} gewinnt das Match"
            s.roundWon < 0 -> "Runde unentschieden"
            s.roundWon == s.you -> "Runde gewonnen"
            else -> "Runde verloren"
        }
        Label(title, 30.dp, Ink.goldLight, FontWeight.Bold, TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        // Stones claimed by each player are counted for the summary line, with this player's count
        // first.
        val mineClaims = s.claimedBy(s.you)
        val oppClaims = s.claimedBy(s.opponent)
        Label(
            "Steine $mineClaims : $oppClaims  ·  Runden ${s.wins.getOrElse(s.you) { 0 }} : ${s.wins.getOrElse(s.opponent) { 0 }} (bis ${s.target})",
            17.dp, Ink.dim, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))
        // The single button is always drawn focused because it is the only action here.
        TvButton(if (s.matchOver) "Neues Match" else "Nächste Runde", focused = true)
        Spacer(Modifier.height(12.dp))
        KeyHint("OK bestätigt")
    }
}

// ================= Proportional anpassen =================

/**
 * Passt den Inhalt an den verfügbaren Platz an: ist er zu groß, wird er
 * proportional verkleinert; anschließend wird er mittig gesetzt.
 */
@Composable
fun Anpassen(modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    SubcomposeLayout(modifier) { cs ->
        // Ohne Mindestmaße und ohne Höhenbegrenzung messen, um die natürliche Größe zu erhalten.
        val mitFreiform = cs.copy(minWidth = 0, minHeight = 0, maxHeight = Int.MAX_VALUE)
        // The first pass measures the content only to learn its natural size; these placeables are
        // never placed.
        val probe = subcompose("probe") { content() }.map { it.measure(mitFreiform) }
        // When there is no content, width and height fall back to 0, and the zero checks in the
        // scale then leave it at 1.
        val breite = probe.maxOfOrNull { it.width } ?: 0
        val hoehe = probe.maxOfOrNull { it.height } ?: 0
        // Skalierung höchstens 1: nur verkleinern, nie vergrößern.
        val skalierung = minOf(1f, if (breite > 0) cs.maxWidth.toFloat() / breite else 1f,
            if (hoehe > 0) cs.maxHeight.toFloat() / hoehe else 1f)
        // The content is composed a second time with a scaled density, so every dp and sp inside
        // shrinks by skalierung. Example: a natural size of 1200 × 900 px in a 1000 × 1080 px slot
        // gives min(1, 0.833, 1.2) = 0.833.
        val echt = subcompose("echt") {
            val d = LocalDensity.current
            // Only density is multiplied and fontScale is kept, so text scales by the same factor
            // as everything else.
            CompositionLocalProvider(LocalDensity provides Density(d.density * skalierung, d.fontScale)) {
                content()
            }
        }.map { it.measure(mitFreiform) }
        // The layout always takes the full maximum size and centres each placeable in it.
        layout(cs.maxWidth, cs.maxHeight) {
            echt.forEach { it.place((cs.maxWidth - it.width) / 2, (cs.maxHeight - it.height) / 2) }
        }
    }

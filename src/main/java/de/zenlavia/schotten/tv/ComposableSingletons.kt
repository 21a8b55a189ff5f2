/*
 * Renders the rules sheet as one stored composable lambda: a scrollable column with a bold title,
 * four headed rule sections on the turn, claiming a stone, winning and the formations, and a
 * closing key hint. The scroll state is remembered inside the lambda, so each place that invokes
 * it keeps its own scroll position across recompositions.
 */
package de.zenlavia.schotten.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.zenlavia.schotten.core.Ink
import de.zenlavia.schotten.core.Label

internal object ComposableSingletons {
  // Scrollable rules sheet.
  val rulesSheet: @Composable () -> Unit = {
      Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // The title is the largest text on the sheet, at 26.dp in the light gold ink, and the
        // 18.dp spacer below separates it from the first section.
        Label("Schotten Totten — Spielregeln", 26.dp, Ink.goldLight, FontWeight.Bold)
        Spacer(Modifier.height(18.dp))
        RuleLine(
          "Der Zug",
          "Eine Handkarte an einen Stein legen, höchstens drei je Seite, dann wird von selbst nachgezogen. Vor dem Legen — und nur dann — darfst du Steine beanspruchen.",
        )
        RuleLine(
          "Einen Stein nehmen",
          "Deine Seite muss vollständig sein und die gegnerische schlagen. Steht sie noch nicht, genügt der Nachweis, dass sie gar nicht mehr stark genug werden kann. Weil jede Karte einmalig ist, lässt sich das ausrechnen — der Server tut es und hebt hervor, was dir gehört.",
        )
        RuleLine(
          "Gewinnen",
          "Drei Steine nebeneinander oder fünf insgesamt beenden die Runde. Wer zwei Runden gewinnt, gewinnt das Match.",
        )
        RuleLine(
          "Die Formationen",
          "Keil (drei aufeinanderfolgende Werte in einer Farbe), Phalanx (drei gleiche Werte), Bataillon (eine Farbe), Scharmützel (drei aufeinanderfolgende Werte), Hilfstruppe (alles andere). Innerhalb eines Rangs entscheidet die Summe, bei Gleichstand der frühere Abschluss.",
        )
        // This 8.dp gap is smaller than the one under the title, so the key hint sits close to the
        // last section.
        Spacer(Modifier.height(8.dp))
        KeyHint("OK oder Zurück schließt")
      }
  }
}

/*
 * Renders the game title and, outside solo mode, one status line chosen by the shared multiplayer
 * phase. The phase, ready flags and countdown are caller-owned state holders, and reading their
 * values here recomposes the panel whenever they change.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Phase / ready summary under the title. */
@Composable
fun TiltNDropStatusPanel(
    soloMode: Boolean,
    partnerName: String,
    multiPhase: MutableState<TndMultiPhase>,
    localReady: MutableState<Boolean>,
    partnerReady: MutableState<Boolean>,
    countdownSeconds: MutableIntState,
) {
    Column {
        Text("Neon Tilt 'n' Drop", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Solo mode shows only the title, since every status text refers to the partner.
        if (!soloMode) {
            // With no else branch, each TndMultiPhase case needs its own arm here.
            val label = when (multiPhase.value) {
                TndMultiPhase.WAITING -> {
                    val your = if (localReady.value) "Du: Bereit" else "Du: Üben"
                    // When the local player is ready and the partner is not, this yields "Du:
                    // Bereit | Name: Üben".
                    val their = if (partnerReady.value) "$partnerName: Bereit" else "$partnerName: Üben"
                    "$your | $their"
                }
                TndMultiPhase.COUNTDOWN -> "Startet in ${countdownSeconds.intValue}s"
                TndMultiPhase.PLAYING -> "vs. $partnerName"
                TndMultiPhase.PARTNER_DECLINED -> "Abgelehnt"
                TndMultiPhase.GAME_OVER -> "Spiel beendet"
            }
            Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

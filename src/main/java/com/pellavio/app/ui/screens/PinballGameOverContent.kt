/*
 * Draws the pinball game-over panel with the final score, the best score and two buttons. All
 * state belongs to the caller and arrives as holders; this composable only reads gs and writes the
 * holders from click handlers. "Revanche" stores the best score in sessionHigh and then increments
 * restartTrigger. "Rangliste" sets showLeaderboard and starts loadLeaderboard in scope, which
 * fills lbCurrent and lbPrev.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.PinballLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.launch

/**
 * An extension on ColumnScope, so it can only be called inside a Column, where the inner Column is
 * laid out as a child.
 */
@Composable
internal fun ColumnScope.PinballGameOverContent(
    gs: PbGs,
    scope: kotlinx.coroutines.CoroutineScope,
    model: MainViewModel,
    sessionHigh: MutableIntState,
    restartTrigger: MutableIntState,
    showLeaderboard: MutableState<Boolean>,
    lbCurrent: MutableState<List<PinballLeaderboardEntry>>,
    lbPrev: MutableState<List<PinballLeaderboardEntry>>
) {
    Column(
        modifier = Modifier.padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("GAME OVER", color = Color(0xFFEF5350), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Text("Score: ${gs.score}", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Bestleistung: ${gs.highScore}", color = PB_GOLD, fontSize = 16.sp)

        Spacer(Modifier.height(4.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // sessionHigh is written before the counter, so the best score is already stored when
            // restartTrigger changes. Incrementing gives a new value on every click, even repeated
            // ones, where setting a flag would not.
            Button(
                onClick = {
                    sessionHigh.value = gs.highScore
                    restartTrigger.value++
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
            ) { Text("Revanche") }

            // The flag is set at once, but the lists are filled later by the launched coroutine,
            // so the leaderboard can show before its data arrives.
            OutlinedButton(
                onClick = {
                    showLeaderboard.value = true
                    scope.launch { loadLeaderboard(model, lbCurrent, lbPrev) }
                }
            ) { Text("Rangliste") }
        }
    }
}

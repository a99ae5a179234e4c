/*
 * Builds top-bar content for the pinball screen. It shows the game's multiplier and score and
 * offers a button that opens the leaderboard. The class only holds state objects handed in by its
 * caller. The composable reads game values through gsRef and depends on renderTick to recompose.
 * The button sets showLeaderboard and reloads both leaderboard lists in the supplied coroutine
 * scope.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.PinballLeaderboardEntry
import com.pellavio.app.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top-bar actions showing the multiplier, the score and a leaderboard button. */
internal class PinballTopBarActions(
    private val renderTick: MutableIntState,
    private val gsRef: State<PbGs>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val showLeaderboard: MutableState<Boolean>,
    private val lbCurrent: MutableState<List<PinballLeaderboardEntry>>,
    private val lbPrev: MutableState<List<PinballLeaderboardEntry>>,
) {
    @Composable
    fun RowScope.PinballTopBarContent() {
        // Read renderTick so the top bar recomposes with the current score and multiplier.
        @Suppress("UNUSED_EXPRESSION") renderTick.value
        Row(modifier = Modifier.padding(end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // The multiplier is prefixed with "x", so a mult of 3 shows as "x3".
            Text(text = "x${gsRef.value.mult}", color = PB_PLASMA,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
            Text(text = "${gsRef.value.score}", color = Color.White,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 4.dp))
            // The lambda is remembered per scope and view model, so the frequent recompositions
            // driven by renderTick reuse it instead of allocating a new one each frame.
            val onClick: () -> Unit = remember(coroutineScope, viewModel) {
                {
                    // Visibility is set before the launch, so it changes at once while the lists
                    // load asynchronously.
                    showLeaderboard.value = true
                    coroutineScope.launch {
                        refreshLeaderboard(viewModel, lbCurrent, lbPrev)
                    }
                }
            }
            // Each tap triggers a fresh reload, even when the leaderboard is already shown.
            IconButton(onClick = onClick) {
                Icon(imageVector = Icons.Default.EmojiEvents,
                    contentDescription = "Highscores")
            }
        }
    }
}

/*
 * Renders the trailing top-bar actions from Compose state that the caller owns and passes into the
 * constructor. The mutable holders are read during composition and written by click handlers, so a
 * change made here recomposes every other reader of the same state. In multiplayer waiting, a
 * ready tap sets the local flag and then asks the view model to send a ready message tied to the
 * partner id. In solo play, the refresh button only bumps the shared round counter. Any other mix
 * of mode and phase renders nothing.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.ui.MainViewModel

/** Top bar actions: ready status row while waiting for a multiplayer match, or a button that advances the round in solo play. */
private class TopBarRowContent(
    private val soloMode: Boolean,
    private val multiPhase: MutableState<TndMultiPhase>,
    private val myName: String,
    private val viewModel: MainViewModel,
    private val partnerId: String,
    private val partnerName: String,
    private val localReady: MutableState<Boolean>,
    private val partnerReady: MutableState<Boolean>,
    private val partnerConnected: MutableState<Boolean>,
    private val round: MutableIntState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
            // At most one branch can match, since multiplayer needs WAITING and solo needs
            // PLAYING; solo while WAITING, or multiplayer while PLAYING, leaves the area empty.
            if (soloMode.not() && multiPhase.value == TndMultiPhase.WAITING) {
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The local dot has two states: the ready color once localReady is true,
                    // otherwise the pending color that a connected but unready partner also gets.
                    TndStatusDot(if (localReady.value) Color(0xFF22CC44) else Color(0xFFFF8800))
                    Spacer(Modifier.width(4.dp))
                    // One line and a 72dp cap limit how much width a long name can take from the
                    // ready button and the partner status.
                    Text(myName, color = Color.White, fontSize = 11.sp, maxLines = 1, modifier = Modifier.widthIn(max = 72.dp))
                    Spacer(Modifier.width(6.dp))
                    // Once ready, the button is disabled, so disabledContainerColor is what shows;
                    // it matches the ready branch of containerColor, so the look does not jump
                    // when enabled flips.
                    Button(
                        onClick = {
                            if (!localReady.value) {
                                // The flag is set before sending, and the guard above checks it,
                                // so a second tap that lands before recomposition still finds it
                                // true and sends nothing.
                                localReady.value = true
                                // The ready message carries no payload, only its type and the
                                // partnerId.
                                viewModel.sendGameWsMessage(
                                    "tnd_player_ready",
                                    partnerId,
                                    emptyMap()
                                )
                            }
                        },
                        enabled = !localReady.value,
                        modifier = Modifier.height(36.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (localReady.value) Color(0xFF228833) else Color(
                                0xFF0077CC
                            ),
                            disabledContainerColor = Color(0xFF228833),
                        ),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) {
                        // Read inside the button content, so the label switches to "Ready" on the
                        // same recomposition that disables the button.
                        val ready = localReady.value
                        Text(
                            text = if (ready) "Ready" else "Call ready",
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(partnerName, color = Color.White, fontSize = 11.sp, maxLines = 1, modifier = Modifier.widthIn(max = 72.dp))
                    Spacer(Modifier.width(4.dp))
                    // The partner dot checks its cases in order, and ready wins over connected:
                    // partnerReady true with partnerConnected false still shows the ready color.
                    // Only a partner who is neither ready nor connected gets the third color.
                    TndStatusDot(
                        when {
                            partnerReady.value -> Color(0xFF22CC44)
                            partnerConnected.value -> Color(0xFFFF8800)
                            else -> Color(0xFFFF3333)
                        }
                    )
                }
            } else if (soloMode && multiPhase.value == TndMultiPhase.PLAYING) {
                // Incrementing the shared MutableIntState is the whole effect; composables that
                // read round recompose with the new value.
                IconButton(onClick = { round.intValue++ }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Play again")
                }
            }
    }
}

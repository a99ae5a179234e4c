/*
 * Lays out the result card's player rows in a padded column, ordered by outcome. On a win or draw
 * the current player comes first; on a defeat the partner comes first. The partner row is left out
 * when the partner name is blank.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GameResultCardPlayers(
    won: Boolean,
    isDraw: Boolean,
    myName: String,
    myScore: String,
    myCoins: Int,
    partnerName: String,
    partnerScore: String,
    partnerCoins: Int
) {
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (won || isDraw) {
            // Win or draw: me first, partner second
            GamePlayerRow(1, myName, myScore, if (myCoins < 0) -1 else myCoins, won && !isDraw)
            if (partnerName.isNotBlank()) {
                // On a draw both rows show position 1; otherwise the partner is shown as 2.
                val positionNumber = if (isDraw) 1 else 2
                GamePlayerRow(positionNumber, partnerName, partnerScore, if (partnerCoins >= 0) partnerCoins else -1, false)
            }
        } else {
            // Defeat: partner (winner) first, me second
            if (partnerName.isNotBlank()) {
                GamePlayerRow(1, partnerName, partnerScore, if (partnerCoins >= 0) partnerCoins else -1, true)
            }
            GamePlayerRow(2, myName, myScore, if (myCoins >= 0) myCoins else -1, false)
        }
    }
}

/*
 * Button content slot that lays out a play icon, a gap and the localized games_new_game label in a
 * row, with the label in titleMedium type.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

internal val gamesNewGameButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.games_new_game), style = MaterialTheme.typography.titleMedium)
}

/*
 * Draws a white play-arrow icon with a localized accessibility description, for use on the games
 * screen.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
fun GamesScreenPlayIcon() {
    // Padding comes before size, so the glyph is 24dp inside a 44dp footprint; the white tint is
    // fixed and ignores the theme.
    Icon(Icons.Default.PlayArrow, stringResource(R.string.games_play_cd),
        Modifier.padding(10.dp).size(24.dp), Color.White)
}

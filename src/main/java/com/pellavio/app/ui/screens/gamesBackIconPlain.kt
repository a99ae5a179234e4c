/*
 * Draws the same back arrow as gamesBackIcon, but with a null content description, so
 * accessibility services get no label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val gamesBackIconPlain: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
}

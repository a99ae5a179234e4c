/*
 * Draws the games screen's top app bar, titled Gaming, on the theme's surface color. The back
 * arrow calls handleGameExit. The History action sets the caller-owned showHistory state to true.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GamesTopBar(
    handleGameExit: () -> Unit,
    showHistory: MutableState<Boolean>
) {
    TopAppBar(
        title = { Text("Gaming") },
        navigationIcon = {
            IconButton(onClick = { handleGameExit() }) {
                // The arrow mirrors itself in right-to-left layouts, and its accessibility label
                // reads Close.
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close")
            }
        },
        actions = {
            IconButton(onClick = { showHistory.value = true }) {
                // This button only sets the flag to true and never clears it, so whoever holds
                // showHistory must reset it.
                Icon(Icons.Default.History, contentDescription = "History")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}

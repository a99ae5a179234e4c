/*
 * Shows either a small spinner or a refresh icon, depending only on isLoading.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Refresh button content: a spinner while loading, otherwise the refresh icon.
@Composable
internal fun BewerbungenTabLoadingContent(
    isLoading: Boolean,
) {
    if (isLoading) {
        // The spinner is 18dp with a 2dp stroke, a little smaller than the 20dp icon it replaces.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // Only this branch sets a contentDescription, so screen readers get no label while
        // loading.
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Aktualisieren",
            modifier = Modifier.size(20.dp),
        )
    }
}

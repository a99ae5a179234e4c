/*
 * Renders the error-colored text for a member action button: the leave label when the target is
 * the current user, the remove label otherwise.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChatScreenTextButtonLabel(isSelfTarget: Boolean) {
    Text(
        if (isSelfTarget) "Verlassen" else "Entfernen",
        color = MaterialTheme.colorScheme.error,
    )
}

/*
 * Draws the contents of a greeting-card share button inside a row: a small spinner while sharing
 * is in progress, otherwise a send icon, then the button label.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pellavio.app.R

@Composable
internal fun RowScope.EasterGreetingSendIcon(isSharingCard: MutableState<Boolean>) {
    // Reading the state's value here makes this composable recompose when the sharing flag
    // changes, which swaps the spinner and the icon.
    if (isSharingCard.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color(0xFFAD1457),
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    } else {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(8.dp))
    }
    // The label is the same in both states; only the 16 dp indicator before it changes.
    Text(stringResource(R.string.contacts_share_greeting_card))
}

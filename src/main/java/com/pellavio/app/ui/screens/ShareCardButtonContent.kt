/*
 * Fills a button row with either a small red progress spinner, while the shared flag is true, or a
 * send icon, followed by the greeting-card share label; shareGreetingCard clears the flag once the
 * card is saved.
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
fun RowScope.ShareCardButtonContent(isSharingCard: MutableState<Boolean>) {
    // Reading the state's value makes this composable recompose whenever the flag changes.
    if (isSharingCard.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = Color(0xFFB71C1C)
        )
        // Both branches use a 16dp leading element and an 8dp gap, so the label stays put when
        // they swap.
        Spacer(modifier = Modifier.width(8.dp))
    } else {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(stringResource(R.string.contacts_share_greeting_card))
}

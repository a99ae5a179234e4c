/*
 * Renders the inside of a share button row. While isSharingCard is true it shows a small green
 * progress spinner; otherwise it shows a send icon. The share label text follows in both cases.
 * Because isSharingCard.value is read during composition, changing the flag recomposes the row and
 * swaps the spinner for the icon or back.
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

class MayGreetingShareLabel(
    private val isSharingCard: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        if (isSharingCard.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color(0xFF2E7D32),
                strokeWidth = 2.dp
            )
            // Both branches use a 16dp leading element and the same 8dp gap, so the text does not
            // shift when the state toggles.
            Spacer(Modifier.width(8.dp))
        } else {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
        }
        // The text sits outside the if/else, so the label stays visible while the spinner is
        // showing.
        Text(text = stringResource(R.string.contacts_share_greeting_card))
    }
}

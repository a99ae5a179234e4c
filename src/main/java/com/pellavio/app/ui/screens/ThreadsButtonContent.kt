/*
 * Fills a button row with a 16dp chat bubble, a 6dp gap and a label counting the direct threads.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.VipThreadResponse

class ThreadsButtonContent(private val directThreads: List<VipThreadResponse>) {
    @Composable
    operator fun RowScope.invoke() {

        // A null contentDescription gives the icon nothing for accessibility services to announce,
        // so the label carries the meaning.
        Icon(Icons.Default.ChatBubble, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        // The number is directThreads.size, so an empty list reads "0 Threads anzeigen".
        Text("${directThreads.size} Threads anzeigen")
    }
}

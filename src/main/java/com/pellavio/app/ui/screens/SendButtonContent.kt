/*
 * Fills a send button's row according to a shared sending flag. While the flag is true it shows
 * only a small spinner. Otherwise it shows a send icon, a 6 dp gap and the label. As a RowScope
 * extension, it can only be invoked inside a Row-scoped content lambda.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendButtonContent(private val isSendingQuestion: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        if (isSendingQuestion.value) {
            // The onPrimary color keeps the spinner visible against a primary-filled button, and
            // its 18 dp size matches the icon.
            CircularProgressIndicator(
                Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
        } else {
            Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Anonym senden")
        }
    }
}

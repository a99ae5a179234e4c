/*
 * Draws a small progress indicator while the shared bot search flag is true and emits nothing
 * otherwise; writing the flag recomposes it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Spinner in AddContactDialog(), shown while the bot search is running.
class BotSearchSpinner(private val botSearchLoading: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        if (botSearchLoading.value) {
            // 18 dp with a 2 dp stroke keeps it slimmer than the 20 dp button spinners in this
            // dialog.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
        }
    }
}

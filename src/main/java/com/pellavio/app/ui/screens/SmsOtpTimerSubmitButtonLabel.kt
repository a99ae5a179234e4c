/*
 * Picks the submit button's content from the shared isSubmittingReport flag: a small 16 dp spinner
 * while a submission runs, otherwise the label text.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SmsOtpTimerSubmitButtonLabel(
    private val isSubmittingReport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Because the flag is Compose state, the label switches back as soon as the submit
        // callback resets it to false.
        if (isSubmittingReport.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text(text = "Ticket erstellen")
        }
    }
}

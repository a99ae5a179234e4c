/*
 * Shows the privacy onboarding tip: a bold title, a centered body text and a button that dismisses
 * the tip. All text is colored with onPrimaryContainer, so it reads as intended on a
 * primaryContainer-colored surface that the caller provides.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

@Composable
internal fun ColumnScope.PrivacyScreenOnboardingContent(onOnboardingSpeechBubbleDismiss: () -> Unit) {
    // Children stack from the top and are centered horizontally inside 24dp of padding.
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = stringResource(R.string.onboarding_tip_privacy_speech_title), color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The body uses the same color at 85% alpha, which makes it look secondary to the title.
        Text(text = stringResource(R.string.onboarding_tip_privacy_speech_body), color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // The click calls the dismiss callback directly. Hiding the tip is left to whoever owns
        // that callback.
        Button(onClick = onOnboardingSpeechBubbleDismiss) { PrivacyScreenOnboardingButtonLabel() }
    }
}

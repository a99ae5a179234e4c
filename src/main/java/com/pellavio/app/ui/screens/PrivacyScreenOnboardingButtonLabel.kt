package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the button that dismisses the privacy page's speech bubble. */
@Composable
internal fun PrivacyScreenOnboardingButtonLabel() {
    Text("Verstanden")
}

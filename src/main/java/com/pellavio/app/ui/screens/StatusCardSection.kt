/*
 * Shows the current status message as a full-width rounded card, or nothing at all while the
 * observed message is null. Success messages get a translucent green background and all others the
 * theme's error container. The card body is handed to StatusCardContent with the same message and
 * view model.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import com.pellavio.app.ui.MainViewModel

internal class StatusCardSection(
    private val statusMessage: State<String?>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // Copying the state into a local lets Kotlin smart-cast it to non-null after the check,
        // and the read subscribes this composable so the card appears or vanishes when the message
        // changes.
        val msg = statusMessage.value
        if (msg != null) {
            Card(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(10.dp),
                colors =
                    CardDefaults.cardColors(
                        // Messages starting with "✓" report success
                        containerColor =
                            if (msg.startsWith("✓")) {
                                // An alpha of 0.3 lets the surface behind show through the dark
                                // green.
                                Color(0xFF1B5E20).copy(alpha = 0.3f)
                            } else {
                                MaterialTheme.colorScheme.errorContainer
                            },
                    ),
                content = { StatusCardContent(msg, viewModel)(this) },
            )
        }
    }
}

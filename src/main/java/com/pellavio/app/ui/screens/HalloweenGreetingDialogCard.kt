/*
 * Wraps the Halloween card content in a full-width Material card with 24dp rounded corners and a
 * dark container color. Every constructor argument is passed straight through to
 * HalloweenCardContent, so this class only adds the outer card.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class HalloweenGreetingDialogCard(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val username: String,
    private val onShareCard: (Uri) -> Unit,
    private val isSharingCard: MutableState<Boolean>
) {
    /**
     * Because invoke is an operator, a caller renders the card by calling the instance itself, and
     * only from inside composition.
     */
    @Composable
    operator fun invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF212121)
            )
        ) {
            // HalloweenCardContent is built and then invoked at once with this card's column
            // scope, so its content is laid out inside this card.
            HalloweenCardContent(
                onDismiss = onDismiss,
                scope = scope,
                context = context,
                username = username,
                onShareCard = onShareCard,
                isSharingCard = isSharingCard
            )(this)
        }
    }
}

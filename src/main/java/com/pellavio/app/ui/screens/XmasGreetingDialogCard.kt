/*
 * Shows the greeting card content inside a Material 3 card meant for a dialog. The caller builds
 * an instance with its dismiss and share callbacks, context, scope and name, then calls it like a
 * composable, and every value goes unchanged to XmasGreetingCardContent. The same isSharingCard
 * state object is handed on, so the caller and the content share one flag.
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

/**
 * Holds no state of its own; it only puts XmasGreetingCardContent inside a full-width
 * card with 24dp rounded corners.
 */
internal class XmasGreetingDialogCard(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val username: String,
    private val onShareCard: (Uri) -> Unit,
    private val isSharingCard: MutableState<Boolean>
) {
    /**
     * The invoke operator lets callers write card() inside composition.
     */
    @Composable
    operator fun invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFFFEBEE)
            )
        ) {
            // This is built and called at once with the card's ColumnScope as receiver, so the
            // content lays out in the card's column.
            XmasGreetingCardContent(
                context = this@XmasGreetingDialogCard.context,
                scope = this@XmasGreetingDialogCard.scope,
                username = this@XmasGreetingDialogCard.username,
                isSharingCard = this@XmasGreetingDialogCard.isSharingCard,
                onDismiss = this@XmasGreetingDialogCard.onDismiss,
                onShareCard = this@XmasGreetingDialogCard.onShareCard
            )(this)
        }
    }
}

/*
 * Wraps the May greeting dialog content in a full-width Material 3 card with 24 dp rounded corners
 * and a pale green container. Each Content call builds a fresh MayGreetingDialogCardBody from the
 * same six values and renders it inside the card. The only state the two classes share is the
 * isSharingCard flag.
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
 * Card surface for [MayGreetingDialog].
 */
internal class MayGreetingDialogCard(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val username: String,
    private val onShareCard: (Uri) -> Unit,
    private val isSharingCard: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        val onDismiss = onDismiss
        val scope = scope
        val context = context
        val username = username
        val onShareCard = onShareCard
        val isSharingCard = isSharingCard

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF1F8E9))
        ) {
            // Arguments are passed by position, so their order must match the body's constructor:
            // dismiss callback, scope, context, username, share callback, then the sharing flag.
            MayGreetingDialogCardBody(
                onDismiss,
                scope,
                context,
                username,
                onShareCard,
                isSharingCard
            ).Content()
        }
    }
}

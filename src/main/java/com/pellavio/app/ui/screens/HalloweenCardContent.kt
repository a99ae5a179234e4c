/*
 * Draws a Halloween greeting card with a close button and a share button, using callbacks and
 * state passed in by the caller. Tapping share sets the shared isSharingCard flag and renders the
 * card on the IO dispatcher through generateAndSaveHalloweenCard. It then clears the flag on the
 * main thread and passes the Uri to onShareCard when one came back. While the flag is true, the
 * share button is disabled and shows a spinner instead of the send icon.
 */
package com.pellavio.app.ui.screens

import android.net.Uri

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavio.app.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An instance is called like a composable through its operator invoke; isSharingCard is held by
 * the caller, so its value persists across recompositions and can be seen outside this class.
 */
internal class HalloweenCardContent(
    private val onDismiss: () -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val username: String,
    private val onShareCard: (Uri) -> Unit,
    private val isSharingCard: MutableState<Boolean>,
) {

    // Renders the greeting card off the main thread, then hands the result back on the main thread.
    private fun onShareClick(
        scope: kotlinx.coroutines.CoroutineScope,
        isSharingCard: MutableState<Boolean>,
        context: android.content.Context,
        username: String,
        onShareCard: (Uri) -> Unit,
    ) {
        // Repeated taps are dropped while a render is running, so at most one card job is in
        // flight per flag.
        if (isSharingCard.value) return
        isSharingCard.value = true
        scope.launch(Dispatchers.IO) {
            val cardUri = generateAndSaveHalloweenCard(context, username)
            // The flag is Compose state read during composition, so it is reset here on Main. A
            // null Uri clears the spinner without calling onShareCard, so a failed render shares
            // nothing.
            withContext(Dispatchers.Main) {
                isSharingCard.value = false
                if (cardUri != null) onShareCard(cardUri)
            }
        }
    }

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "🎃👻🦇",
                fontSize = 34.sp,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Fröhliches Halloween!",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = Color(0xFFFF6D00),
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Lass dich von den Kürbissen nicht erschrecken –\nSüßes oder Saures! 🍬",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(color = Color(0xFFE0E0E0)),
            )
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6D00)),
            ) {
                Text("Schließen")
            }
            Spacer(Modifier.height(8.dp))
            // The lambda is rebuilt only when scope, context, username or onShareCard changes;
            // isSharingCard is not a key, so the lambda keeps the state object it first captured.
            val shareClick = remember(scope, context, username, onShareCard) {
                { onShareClick(scope, isSharingCard, context, username, onShareCard) }
            }
            // Reading isSharingCard.value here makes the button recompose when the flag flips,
            // keeping it disabled from the tap until the job resumes on Main.
            OutlinedButton(
                onClick = shareClick,
                enabled = !isSharingCard.value,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF6D00)),
            ) {
                rowScopeContent(isSharingCard)
            }
        }
    }

    @Composable
    private fun rowScopeContent(
        isSharingCard: MutableState<Boolean>,
    ) {
        // Both branches draw a 16dp glyph and an 8dp spacer, so the label keeps its position when
        // the button switches between spinner and icon.
        if (isSharingCard.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color(0xFFFF6D00),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = stringResource(R.string.contacts_share_greeting_card),
        )
    }
}

/*
 * Lays out the May greeting dialog's body as one centred column: a row of coloured circles, a
 * headline, a three-line message, a close button and a share button. Sharing runs through the
 * isSharingCard flag. A click sets the flag and starts generateAndShareMayGreetingCard on the IO
 * dispatcher in the given scope. While the flag is true, the share button is disabled and further
 * clicks are ignored. The same flag object is passed to the generator and to the share label.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MayGreetingDialogCardBody(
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

        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Dekorativer Blütenstreifen aus 5 Kreisen.
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Five 22 dp circles with 6 dp gaps make the row 5 × 22 + 4 × 6 = 134 dp wide, and
                // adding or removing a colour changes that width.
                listOf(
                    Color(0xFFFF8A65),
                    Color(0xFFFFB300),
                    Color(0xFFE91E63),
                    Color(0xFF4CAF50),
                    Color(0xFF7E57C2)
                ).forEach { garlandColor ->
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(garlandColor)
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Tanz in den Mai!",
                style = MaterialTheme.typography.headlineMedium.copy(color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The embedded line breaks fix the message at three centred lines, unless a single
            // line is too long for the width and wraps.
            Text(
                text = "Die Mainacht ruft! Ich wünsche dir\neine wundervolle Feier und einen\nfröhlichen Start in den Mai!",
                style = MaterialTheme.typography.bodyLarge.copy(color = Color(0xFF1B5E20)),
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(20.dp))

            // Closing does not check isSharingCard, so the dialog can be dismissed while a card is
            // still being generated.
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2E7D32)
                )
            ) {
                Text("Schließen")
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The lambda is kept across recompositions and is rebuilt only when scope, context,
            // username or onShareCard change. It reads isSharingCard.value at click time, so it
            // sees the current flag.
            val onClick = remember(scope, context, username, onShareCard) {
                {
                    // The flag is set before the launch. A second click that arrives before
                    // recomposition has disabled the button therefore finds the flag true and does
                    // nothing.
                    if (!isSharingCard.value) {
                        isSharingCard.value = true
                        // generateAndShareMayGreetingCard runs on the IO dispatcher, off the main thread.
                        scope.launch(Dispatchers.IO) {
                            generateAndShareMayGreetingCard(context, username, onShareCard, isSharingCard)
                        }
                    }
                }
            }

            // Reading isSharingCard.value here makes the button recompose when the flag changes,
            // so the button is enabled again once the flag goes back to false.
            OutlinedButton(
                onClick = onClick,
                enabled = !isSharingCard.value,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF2E7D32))
            ) {
                // A new label object is created from the flag each time the button content
                // recomposes.
                with(MayGreetingShareLabel(isSharingCard)) { invoke() }
            }
        }
    }
}

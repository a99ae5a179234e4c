/*
 * Draws a Christmas greeting card body as a fixed Column of decorations, German greeting text and
 * two buttons, and starts sharing the card on request. The constructor captures the callbacks,
 * coroutine scope, context, username and a shared MutableState flag. invoke is the composable
 * entry point called from a ColumnScope slot. The filled button hands control straight to
 * onDismiss. The outlined button sets isSharingCard to true, which disables it and feeds
 * ShareCardButtonContent, then runs shareGreetingCard on Dispatchers.IO with the same context,
 * username, callback and flag.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * Card content for a ColumnScope slot; the slot's lambda calls invoke with its scope. invoke
 * ignores the received columnScope and lays out its own Column.
 */
class XmasGreetingCardContent (
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val username: String,
    private val onShareCard: (Uri) -> Unit,
    private val isSharingCard: MutableState<Boolean>
) {
    // Card Content
    @Suppress("UNUSED_EXPRESSION")
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        Column (
            modifier = Modifier.padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Christmas decoration dots
            Row (
                modifier = Modifier.padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Five 20dp circles with 6dp gaps make a row 5 × 20 + 4 × 6 = 124dp wide. The clip
                // comes before background so that each fill is painted inside the circle and not
                // across the full square.
                listOf(
                    Color(0xFFD32F2F),
                    Color(0xFF2E7D32),
                    Color(0xFFD32F2F),
                    Color(0xFF2E7D32),
                    Color(0xFFFFD700)
                ).forEach { color ->
                    Box (
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(color)
                    )
                }
            }
            // The spacer heights down the column are 16, 12, 20, 16 and 8dp. They are the only
            // vertical gaps, because the Column uses Arrangement.Top and not spacedBy.
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Besinnliche Weihnachten!",
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = Color(0xFFB71C1C),
                    fontWeight = FontWeight.Bold
                ),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            // The \n breaks split the text into three lines unless a narrow width forces extra
            // wrapping, and TextAlign.Center centres each line.
            Text(
                text = "Ich wünsche dir und deinen Liebsten\neine ruhige, friedvolle und\nbesinnliche Weihnachtszeit!",
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Color(0xFF7F0000),
                ),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Three shapes of 14 × 20dp with 6dp gaps span 3 × 14 + 2 × 6 = 54dp.
                repeat(3) {
                    // With Float arguments, RoundedCornerShape takes percentages of the smaller
                    // side. Here 50f gives each top corner a 7dp radius on the 14dp width, so the
                    // two corners meet and round the top into a half circle while the bottom stays
                    // square.
                    Box (
                        modifier = Modifier
                            .size(width = 14.dp, height = 20.dp)
                            .clip(RoundedCornerShape(
                                topStart = 50f,
                                topEnd = 50f,
                                bottomEnd = 0f,
                                bottomStart = 0f
                            ))
                            .background(Color(0xFF2E7D32))
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // onDismiss is passed as is, so a tap calls it with no other state change here.
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFB71C1C)
                ),
                content = { Text(
                    text = "Frohes Fest! ❄️"
                ) }
            )
            Spacer(Modifier.height(8.dp))
            // Share xmas greeting card button
            OutlinedButton(
                onClick = remember(this@XmasGreetingCardContent.scope, this@XmasGreetingCardContent.context, this@XmasGreetingCardContent.username, this@XmasGreetingCardContent.onShareCard) {
                    {
                        // The enclosing remember rebuilds this click lambda only when scope,
                        // context, username or onShareCard change. isSharingCard is read through
                        // its MutableState each time the lambda runs.
                        isSharingCard.apply {
                            // The button's enabled state only updates on the next recomposition,
                            // so a second tap can still reach this lambda before then. Checking
                            // value here stops that tap from launching a second share.
                            if (!value) {
                                // This block only sets the flag and never clears it. It stays
                                // true, and the button stays disabled, until something else resets
                                // it. shareGreetingCard receives the flag for that purpose.
                                value = true
                                // Passing Dispatchers.IO as the launch context replaces the
                                // scope's dispatcher for this coroutine only, so shareGreetingCard
                                // runs on an IO thread. The coroutine is a child of the scope's
                                // Job and is cancelled if that scope is cancelled.
                                this@XmasGreetingCardContent.scope.launch(
                                    context = Dispatchers.IO,
                                    block = {
                                        shareGreetingCard(
                                            context = this@XmasGreetingCardContent.context,
                                            username = this@XmasGreetingCardContent.username,
                                            onShareCard = this@XmasGreetingCardContent.onShareCard,
                                            isSharingCard = isSharingCard
                                        )
                                    }
                                )
                            }
                        }
                    }
                },
                enabled = !isSharingCard.value,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFFB71C1C)
                )
            ) {
                // ShareCardButtonContent receives the same MutableState, so it recomposes when the
                // flag flips.
                ShareCardButtonContent(isSharingCard)
            }
        }
    }
}

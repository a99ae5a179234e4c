/*
 * Renders the body of a pay dialog for a 3D file: filename, price, the user's balance, an optional
 * error line and a row of action buttons. The caller decides affordability through hasEnough and
 * owns the shared MutableState holders for dialog visibility, paying status and error text, so
 * every change made here is seen outside. With enough balance the pay button marks paying and
 * either passes a success callback to onPurchase or finishes at once. The success callback closes
 * the dialog and calls triggerDownload. Without enough balance the other button closes the dialog
 * and calls onNavigateToCoins.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.data.network.ThreeDFileMeta

/**
 * Content of the pay dialog for a 3D file: shows price and balance, and either
 * pays and downloads the file or leads to buying coins.
 */
@Composable
internal fun ThreeDFileCardContent(
    meta:               ThreeDFileMeta,
    hasEnough:          Boolean,
    currentUserStyx:    Int,
    payError:           MutableState<String?>,
    onPurchase:         ((onSuccess: () -> Unit) -> Unit)?,
    context:            Context,
    onNavigateToCoins:  (() -> Unit)?,
    showPayDialog:      MutableState<Boolean>,
    isPaying:           MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        Text(
            "3D-Datei herunterladen",
            color      = MaterialTheme.colorScheme.onSurface,
            fontSize   = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Kept to one line with an ellipsis so a long filename cannot grow the dialog.
        Text(
            meta.filename,
            color      = MaterialTheme.colorScheme.onSurface.copy(alpha = .7f),
            fontSize   = 13.sp,
            overflow   = TextOverflow.Ellipsis,
            maxLines   = 1,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.MonetizationOn, null, modifier = Modifier.size(18.dp),
                tint = Color(0xFFA8A800))
            Spacer(modifier = Modifier.width(4.dp))
            Text("Preis: ${meta.price} Styx",
                color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                fontWeight = FontWeight.Medium)
        }
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Icon tint and balance text colour both come from hasEnough, so the red warning
            // always matches which button is shown below.
            Icon(Icons.Default.AccountBalanceWallet, null, modifier = Modifier.size(18.dp),
                tint = if (hasEnough) Color(0xFF4CAF50) else Color(0xFFF44336))
            Spacer(modifier = Modifier.width(4.dp))
            Text("Dein Guthaben: $currentUserStyx Styx",
                color = if (hasEnough) MaterialTheme.colorScheme.onSurface else Color(0xFFF44336),
                fontSize = 13.sp)
        }
        // The error line appears only while payError holds text; cancelling and every new pay
        // attempt reset it to null, so an old message does not linger.
        payError.value?.let { err ->
            Spacer(modifier = Modifier.height(6.dp))
            Text(err, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.End,
            verticalAlignment     = Alignment.Top,
            modifier              = Modifier.fillMaxWidth(),
        ) {
            // Cancel hides the dialog and clears the error so the next opening starts without a
            // message.
            TextButton(onClick = { showPayDialog.value = false; payError.value = null }) {
                Text("Abbrechen",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .7f))
            }
            Spacer(modifier = Modifier.width(8.dp))
            // hasEnough alone picks the button; with a price of 50 and a balance of 30 the caller
            // would pass false and only the coin-purchase button appears.
            if (hasEnough) {
                // Disabled while isPaying is true, so a second tap cannot start another purchase
                // while one is pending.
                Button(
                    enabled = !isPaying.value,
                    onClick = {
                        isPaying.value = true
                        payError.value = null
                        fun finishSuccess() {
                            // Paying is reset and the dialog closed before the download starts, so
                            // the UI is back in its idle state when the download begins.
                            isPaying.value  = false
                            showPayDialog.value = false
                            triggerDownload(meta, context)
                        }
                        if (onPurchase != null) {
                            // The handler receives finishSuccess and decides when to call it;
                            // until then the dialog stays open, isPaying stays true and the button
                            // shows the spinner.
                            onPurchase(::finishSuccess)
                        } else {
                            // No purchase handler: finish and download directly
                            finishSuccess()
                        }
                    },
                ) {
                    // Crossfades between spinner and label, keyed on isPaying, so the button's
                    // content follows the paying flag.
                    AnimatedContent(
                        targetState  = isPaying.value,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label        = "styx_pay_btn",
                    ) { paying ->
                        if (paying) {
                            // Small size and onPrimary colour let the spinner sit inside the
                            // button in place of its label.
                            CircularProgressIndicator(
                                modifier    = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color       = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            Text("Bezahlen & Herunterladen")
                        }
                    }
                }
            } else {
                // Closes the dialog before navigating; if onNavigateToCoins is null the tap only
                // closes the dialog.
                Button(
                    onClick = {
                        showPayDialog.value = false
                        onNavigateToCoins?.invoke()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFA8A800),
                    ),
                ) {
                    Icon(Icons.Default.MonetizationOn, null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Coins kaufen")
                }
            }
        }
    }
}

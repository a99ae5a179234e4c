/*
 * Wraps the file card content in a rounded, tonally elevated surface and passes every argument
 * through unchanged. The payment error, dialog visibility and paying flag are MutableState holders
 * owned by the caller, so any write made inside ThreeDFileCardContent reaches the caller's state.
 */
package com.pellavio.app.ui.screens

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.pellavio.app.data.network.ThreeDFileMeta

@Composable
fun ThreeDFileCardSurface(
    meta: ThreeDFileMeta,
    hasEnough: Boolean,
    currentUserStyx: Int,
    payError: MutableState<String?>,
    onPurchase: (() -> Unit) -> Unit,
    context: Context,
    onNavigateToCoins: () -> Unit,
    showPayDialog: MutableState<Boolean>,
    isPaying: MutableState<Boolean>,
) {
    // The 16 dp corners and 4 dp tonal elevation only style the frame; this function reads none of
    // the card's values itself.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
    ) {
        ThreeDFileCardContent(
            meta = meta,
            hasEnough = hasEnough,
            currentUserStyx = currentUserStyx,
            payError = payError,
            onPurchase = onPurchase,
            context = context,
            onNavigateToCoins = onNavigateToCoins,
            showPayDialog = showPayDialog,
            isPaying = isPaying,
        )
    }
}

/*
 * Supplies the content of a verification button. It shows a small progress spinner while the
 * caller's loading state is true and the buy label otherwise, so the same button can show both
 * states.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavio.app.R

/**
 * Inhalt des Verifizierungs-Buttons (Lade-Indikator oder Text).
 */
internal class VerificationButtonContent(private val verificationLoading: MutableState<Boolean>) {
    /**
     * As a RowScope extension, it fits the RowScope content lambda of a Material3 Button. Reading
     * verificationLoading.value swaps the two branches on recomposition whenever the caller flips
     * the state.
     */
    @Composable
    operator fun RowScope.invoke() {
        if (verificationLoading.value) {
            // The spinner uses a 16dp size, a 2dp stroke and the onPrimary colour, which is the
            // theme colour for content drawn on a primary surface.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                stringResource(R.string.account_verification_buy),
                fontSize = 13.sp
            )
        }
    }
}

/*
 * Wraps the 3D price dialog content in a themed rounded card and passes every argument straight
 * through to the body composable.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Rounded surface that hosts the price dialog for sending a 3D file.
 */
@Composable
internal fun ThreeDPriceDialogSurface(
    filename: String,
    price: Int,
    priceText: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // In Material 3, a tonal elevation of 4.dp tints the surface color, while a shadowElevation of
    // 0.dp draws no shadow under the card.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
        shadowElevation = 0.dp,
    ) {
        ThreeDPriceDialogBody(filename, price, priceText, onDismiss, onConfirm)
    }
}

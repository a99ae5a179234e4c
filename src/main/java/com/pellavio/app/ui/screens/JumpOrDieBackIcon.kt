/*
 * Provides a white back-arrow icon with no content description, taken from the AutoMirrored set so
 * it flips in right-to-left layouts.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val jumpOrDieBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        tint = androidx.compose.ui.graphics.Color.White
    )
}

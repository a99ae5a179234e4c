/*
 * Draws a fixed-size 20 dp tinted icon whose image and accessibility label both follow isPaid, so
 * paid files show a lock and free files a download arrow.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ThreeDFileCardIcon(isPaid: Boolean) {
    // The contentDescription switches together with the icon, so screen readers announce the same
    // action the image shows.
    Icon(
        if (isPaid) Icons.Default.Lock else Icons.Default.Download,
        contentDescription = if (isPaid) "Kaufen" else "Herunterladen",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFA8A800)
    )
}

/*
 * Draws a back button as a left-arrow text glyph that runs the caller's handleBack callback when
 * tapped.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun TiltNDropBackButton(handleBack: () -> Unit) {
    IconButton(onClick = handleBack) {
        Text("←", fontSize = 24.sp)
    }
}

package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Top bar title of the "JUMP or Die" screen. */
val jumpOrDieTitle: @Composable () -> Unit = {
    Text(
        text = "JUMP or Die",
        color = androidx.compose.ui.graphics.Color.White,
        fontWeight = FontWeight.ExtraBold
    )
}

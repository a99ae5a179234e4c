/*
 * Shows a bold white readiness label that reads the caller's state, so setting localReady to true
 * recomposes it and adds an exclamation mark.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.TiltNDropReadyLabel(localReady: MutableState<Boolean>) {
    Text(
        if (localReady.value) "Bereit!" else "Bereit",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}

/*
 * Shows a call icon button that pulses without end and passes every tap to onOpenIncomingCall. One
 * infinite transition drives a scale factor, and that factor sets the icon's size on each frame.
 */
package com.pellavio.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Pulsing call button while a call from this chat rings; a tap opens the incoming call. */
@Composable
fun RingingCallIndicator(callType: String, onOpenIncomingCall: () -> Unit) {
    val t = rememberInfiniteTransition(label = "ringing")
    // The scale goes from 0.85 to 1.15 in 450 ms and then back again, so the 24 dp icon grows and
    // shrinks between 20.4 dp and 27.6 dp.
    val scale by t.animateFloat(0.85f, 1.15f, infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "ringScale")
    IconButton(onClick = onOpenIncomingCall) {
        // The camera icon is used only for "VIDEO" in any letter case. Any other call type,
        // including an empty one, shows the phone icon.
        Icon(
            if (callType.equals("VIDEO", ignoreCase = true)) Icons.Default.Videocam else Icons.Default.Call,
            contentDescription = "Eingehender Anruf",
            tint = Color(0xFF4CAF50),
            modifier = Modifier.size((24 * scale).dp)
        )
    }
}


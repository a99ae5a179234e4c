/*
 * Draws three small circles in a row that bob upward in turn. Every dot reads its own vertical
 * offset from a keyframe animation on the caller's shared InfiniteTransition, so one transition
 * drives all three. The per-dot start delay makes the bounce ripple across the row.
 */
package com.pellavio.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TypingBubbleDots(transition: InfiniteTransition) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        repeat(3) { i ->
            // Each dot bounces up and back, staggered by 200 ms per dot.
            val offsetY by transition.animateFloat(
                initialValue = 0f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        // One cycle lasts 1.2 s: the dot rises to −6 by 480 ms, is back at 0 by
                        // 960 ms, then rests until 1,200 ms before repeating.
                        durationMillis = 1_200
                        // An easing set on a keyframe applies to the segment that starts there, so
                        // both the rise and the fall are eased.
                        0f at 0 using FastOutSlowInEasing
                        -6f at 480 using FastOutSlowInEasing
                        0f at 960
                        // The final 240 ms at 0 gives the pause between bounces. At 480 ms dot 0
                        // is at its peak while dots 1 and 2 are only 280 ms and 80 ms into their
                        // cycles.
                        0f at 1_200
                    },
                    initialStartOffset = StartOffset(i * 200),
                ),
                label = "dot_$i",
            )
            // The offset comes before the background, so the circle is drawn at the shifted spot.
            // The dot's layout slot stays put, so the row never resizes, and a negative offsetY
            // moves it up in dp.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .offset(y = offsetY.dp)
                    .background(
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        shape = CircleShape,
                    ),
            )
        }
    }
}

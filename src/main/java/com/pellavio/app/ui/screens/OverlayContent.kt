/*
 * Draws a hint overlay inside a parent Box in three layers: an optional dimming scrim, an arrow
 * icon and a message card. Later children paint above earlier ones, so the scrim sits beneath the
 * arrow and card. When focusable, tapping the scrim calls onDismiss if one is given, while the
 * card takes its own taps so they don't reach the scrim. The arrow bobs by adding the bounce state
 * to its vertical position.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 提示层内容，在父级 BoxScope 中依次绘制遮罩、箭头和气泡。
 */
@Composable
fun BoxScope.OverlayContent(
    focusable: Boolean,
    onDismiss: (() -> Unit)?,
    arrowX: Float,
    arrowY: Float,
    bounce: State<Float>,
    arrowIcon: ImageVector,
    bubbleOffsetY: Int,
    title: String,
    body: String,
) {
    // ── 0. 全屏点击遮罩 ──
    if (focusable) {
        // Fills the whole Box with 45% black. A null indication means no ripple, and a tap is
        // taken even when onDismiss is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { onDismiss?.invoke() },
                ),
        )
    }

    // ── 1. 箭头 ──
    Icon(
        imageVector = arrowIcon,
        contentDescription = null,
        modifier = Modifier
            .size(36.dp)
            .offset {
                // Reading bounce.value inside the offset lambda defers the read to placement, so
                // bounce changes move the arrow without recomposing. Offsets are pixels, e.g.
                // arrowX 120.4, arrowY 300, bounce 6.6 gives IntOffset(120, 307).
                IntOffset(
                    arrowX.roundToInt(),
                    (arrowY + bounce.value).roundToInt(),
                )
            },
        tint = MaterialTheme.colorScheme.primary,
    )

    // ── 2. 气泡 ──
    val bubbleShape = RoundedCornerShape(16.dp)
    val bubbleColors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.primaryContainer,
    )
    val bubbleElevation = CardDefaults.cardElevation(defaultElevation = 8.dp)

    // The empty click handler exists only when focusable and onDismiss is non-null, so taps on the
    // card stop here instead of dismissing through the scrim. The offset is bubbleOffsetY pixels.
    Card(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .offset { IntOffset(0, bubbleOffsetY) }
            .fillMaxWidth()
            .then(
                if (onDismiss != null && focusable) Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { /* 消费点击，不穿透到下面的遮罩 */ },
                ) else Modifier
            ),
        shape = bubbleShape,
        colors = bubbleColors,
        elevation = bubbleElevation,
    ) {
        // Title, body and onDismiss are passed through unchanged to OverlayCardContent.
        OverlayCardContent(onDismiss, title, body)
    }
}

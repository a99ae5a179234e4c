/*
 * Draws the body of a games card: a gradient backdrop fills the whole area, and a row on top of it
 * holds a text column on the left and a 72 dp drawn emblem on the right. The function takes no
 * parameters and keeps no state, so it draws the same content every time. Its ColumnScope receiver
 * means it is called inside a Column.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.GamesScreenCardContent() {
    // Box stacks its children in order, so the gradient Box is drawn first and the Row paints over
    // it. Both fill the parent, so the caller's constraints set the card size.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF0A1530),
                            Color(0xFF0D2147),
                            Color(0xFF112A55)
                        )
                    )
                )
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Flipper",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = "Solo • Lethe: In Vergessen",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.7f)
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The badge only wraps its label plus 8 dp horizontal and 3 dp vertical padding,
                // so its width follows the text.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFF1A3A50)
                ) {
                    Text(
                        text = "SOLO • VERGESSEN",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            // The canvas is a fixed square, so cardW equals cardH. Positions and radii are
            // fractions of that size, but the bar height of 8 and the corner radii are raw pixels
            // that do not scale.
            Canvas(modifier = Modifier.size(72.dp)) {
                val cardW = size.width
                val cardH = size.height
                drawRoundRect(
                    color = Color(0xFF081226),
                    size = Size(cardW, cardH),
                    cornerRadius = CornerRadius(8f)
                )
                // The two circles share a radius and height. On a 100 px canvas each has a radius
                // of 8.5 px, centred at (32,30) and (66,30).
                drawCircle(
                    color = Color(0xFFFFD600).copy(alpha = 0.85f),
                    radius = cardW * 0.085f,
                    center = Offset(cardW * 0.32f, cardH * 0.30f)
                )
                drawCircle(
                    color = Color(0xFFFFD600).copy(alpha = 0.85f),
                    radius = cardW * 0.085f,
                    center = Offset(cardW * 0.66f, cardH * 0.30f)
                )
                // On a 100 px canvas this smaller circle has a radius of 7.5 px and is centred at
                // (50,52).
                drawCircle(
                    color = Color(0xFFE0E0E0),
                    radius = cardW * 0.075f,
                    center = Offset(cardW * 0.5f, cardH * 0.52f)
                )
                // Two tilted bars, mirrored around the center
                withTransform({
                    // Translate runs before rotate, so the bar turns about the point (30,78) on a
                    // 100 px canvas. Its 26 px length then reaches about (54,68).
                    translate(cardW * 0.30f, cardH * 0.78f)
                    rotate(-22f, pivot = Offset.Zero)
                }) {
                    // A topLeft of -4 with a height of 8 centres the bar on the pivot line. A
                    // corner radius of 4 is half that height, so the ends are fully round.
                    drawRoundRect(
                        color = Color(0xFFFFC107),
                        topLeft = Offset(0f, -4f),
                        size = Size(cardW * 0.26f, 8f),
                        cornerRadius = CornerRadius(4f)
                    )
                }
                withTransform({
                    translate(cardW * 0.70f, cardH * 0.78f)
                    rotate(22f, pivot = Offset.Zero)
                }) {
                    drawRoundRect(
                        color = Color(0xFFFFC107),
                        topLeft = Offset(-cardW * 0.26f, -4f),
                        size = Size(cardW * 0.26f, 8f),
                        cornerRadius = CornerRadius(4f)
                    )
                }
            }
        }
    }
}

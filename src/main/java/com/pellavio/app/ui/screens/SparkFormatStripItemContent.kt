/*
 * Draws one cell of a strip of frame-ratio choices: a 60dp dark tile holding an outline drawn in
 * the cell's ratio, with the ratio's label underneath. Tapping the cell passes its ratio to
 * onRatioSelected. The cell whose ratio equals selectedRatio gets a thicker cyan tile border, a
 * cyan outline and a bold cyan label. The cell is picked by index, as the key and content-type
 * lambdas beside it do.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SparkFormatStripItemContent(
    private val items: List<SparkFrameRatio>,
    private val selectedRatio: SparkFrameRatio,
    private val onRatioSelected: (SparkFrameRatio) -> Unit
) {
    @Composable
    fun Item(index: Int) {
        // The index must lie within items, or the lookup throws.
        val ratio = items[index]
        // Selection uses equality, so any entries equal to selectedRatio all draw as selected.
        val isSelected = ratio == selectedRatio
        Column(
            modifier = Modifier.clickable { onRatioSelected(ratio) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The clip and the border use the same 10dp corner shape, so the border follows the
            // rounded corners.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF333333))
                    .border(
                        width = if (isSelected) 3.dp else 1.dp,
                        color = if (isSelected) Color(0xFF00BCD4) else Color.White.copy(alpha = 0.3f),
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A missing ratio draws as a square.
                val r = ratio.ratio ?: 1f
                // The longer side stays at 30dp and the other side is scaled by r. For example, r
                // = 16/9 gives 30dp wide by about 16.9dp tall, and r = 9/16 gives about 16.9dp
                // wide by 30dp tall.
                val w: Dp = if (r >= 1f) 30.dp else 30.dp * r
                val h: Dp = if (r >= 1f) 30.dp / r else 30.dp

                Box(
                    modifier = Modifier
                        .width(w)
                        .height(h)
                        .border(
                            width = 2.dp,
                            color = if (isSelected) Color(0xFF00BCD4) else Color.White.copy(alpha = 0.7f),
                            shape = RoundedCornerShape(3.dp)
                        )
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = ratio.label,
                color = if (isSelected) Color(0xFF00BCD4) else Color.White,
                fontSize = 11.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1
            )
        }
    }
}

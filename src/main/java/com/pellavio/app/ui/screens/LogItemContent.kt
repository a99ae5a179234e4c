/*
 * Draws one failover-log line at a given index as small monospace text, colored by which keywords
 * the line contains.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * One line of the failover log, in monospace.
 * Tones each line by keywords (✓/WARN/ERROR/FAILOVER).
 */
class LogItemContent(
    private val items: List<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must be within items, since the list is read directly without a bounds check.
        val line = items[index]
        Text(
            line,
            color = when {
                // Branches are tried top to bottom and the first match wins, so "FAILOVER OK"
                // turns green, not blue. Since "deaktiviert" contains "aktiv", such lines are
                // green too.
                line.contains("✓") || line.contains("OK") || line.contains("aktiv") -> Color(
                    0xFF4CAF50
                )
                line.contains("WARN") || line.contains("⚠") -> Color(
                    0xFFFF9800
                )
                line.contains("ERROR") || line.contains("Fehler") || line.contains("✗") -> Color(
                    0xFFF44336
                )
                // Only reached when none of the success, warning or error keywords matched.
                line.contains("FAILOVER") || line.contains("══") -> Color(
                    0xFF64B5F6
                )
                else -> Color(4291811548L)
            },
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

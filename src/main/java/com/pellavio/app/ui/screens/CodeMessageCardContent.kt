/*
 * Shows a code file's text in monospace inside a box capped at 260 dp high. The box scrolls
 * vertically and the text scrolls horizontally. Colouring comes from highlightCode, chosen by the
 * lowercased file extension, and a truncated file gets a trailing ellipsis line.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Scrollable monospace code preview with syntax highlighting by file extension. */
@Composable
internal fun CodeMessageCardContent(
    fileName: String,
    content: String,
    truncated: Boolean
) {
    Box(
        Modifier
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // A name without a dot gives an empty extension, and "Main.KT" gives "kt".
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // The highlighted string is rebuilt only when content or ext changes, not on every
        // recomposition.
        val annotated = remember(content, ext) {
            buildAnnotatedString {
                append(highlightCode(content, ext))
                if (truncated) append("\n…")
            }
        }
        // Spans that carry their own colour from highlightCode override this default text colour.
        Text(
            annotated,
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(10.dp),
            color = Color(0xFFD4D4D4),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

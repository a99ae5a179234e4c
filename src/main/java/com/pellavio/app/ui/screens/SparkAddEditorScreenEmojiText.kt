/*
 * Renders a single emoji string as 22sp text, and is called with the RowScope of the row that
 * holds it.
 */
package com.pellavio.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SparkAddEditorScreenEmojiText(
    private val emoji: String,
) {

    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(text = emoji, fontSize = 22.sp)
    }
}

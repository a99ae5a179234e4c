/*
 * Describes one placed emoji; a random UUID is the default id.
 */
package com.pellavio.app.ui.screens

import androidx.compose.ui.geometry.Offset
import java.util.UUID

data class StickerEmojiOverlay(
    val id: String = UUID.randomUUID().toString(),
    val emoji: String,
    var offset: Offset,
    val size: Float = 36f,
    val rotation: Float = 0f,
    val scale: Float = 1f,
)

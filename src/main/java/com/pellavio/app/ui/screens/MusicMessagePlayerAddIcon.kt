/*
 * Draws the filled playlist-add icon in the given accent color.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 音乐消息播放器中“加入播放列表”的图标，使用强调色着色。
 */
internal class MusicMessagePlayerAddIcon(
    private val accentColor: Color
) {
    @Composable
    fun Content() {
        // With a null contentDescription, screen readers skip this icon, so its label has to come
        // from the enclosing control.
        Icon(Icons.Default.PlaylistAdd, contentDescription = null, tint = accentColor)
    }
}

/*
 * Cancel button for the playlist dialog: a click only sets the shared showPlaylistDialog state to
 * false and adds nothing to any playlist.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 播放列表对话框的取消按钮：点击后关闭对话框。
 */
internal class MusicMessagePlayerCancelButton(
    private val showPlaylistDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { showPlaylistDialog.value = false },
            content = { Text("Abbrechen") }
        )
    }
}

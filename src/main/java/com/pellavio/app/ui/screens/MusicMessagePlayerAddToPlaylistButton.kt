/*
 * Confirm button for the playlist dialog: it adds this track under the typed playlist name, then
 * closes the dialog through the shared showPlaylistDialog state.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 播放列表对话框的确认按钮：输入的名称非空时可点击，
 * 将当前音乐按去除首尾空白后的名称加入播放列表，并关闭对话框。
 */
internal class MusicMessagePlayerAddToPlaylistButton(
    private val viewModel: com.pellavio.app.ui.MainViewModel,
    private val url: String,
    private val title: String,
    private val artist: String,
    private val playTimeSec: Int?,
    private val newPlaylistName: MutableState<String>,
    private val showPlaylistDialog: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // The button is enabled only for a non-blank name, so the trimmed name it sends is never
        // empty; for example, "  Rock " goes out as "Rock".
        TextButton(
            onClick = {
                viewModel.addMusicToPlaylist(url, title, artist, playTimeSec, null, newPlaylistName.value.trim())
                showPlaylistDialog.value = false
            },
            enabled = newPlaylistName.value.isNotBlank(),
            content = { Text("Hinzufügen") }
        )
    }
}

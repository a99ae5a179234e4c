/*
 * Composable content for a video message's dropdown menu, driven by MutableState flags that the
 * caller owns. Every item first closes the menu by clearing showVideoMenu. Then it either asks the
 * view model to save the video to the gallery or sets showVideoMediaInfo so the caller can show
 * media info.
 */
package com.pellavio.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pellavio.app.data.local.MessageEntity
import com.pellavio.app.ui.MainViewModel

// ===== Video dropdown menu =====
internal class VideoDropdownMenuContent(
    private val viewModel: MainViewModel?,
    private val videoUrl: String,
    private val message: MessageEntity,
    private val isGroup: Boolean,
    private val showVideoMenu: MutableState<Boolean>,
    private val showVideoMediaInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        DropdownMenuItem(
            text = { Text("Save to gallery") },
            onClick = remember(viewModel, videoUrl, message) {
                {
                    showVideoMenu.value = false
                    // Does nothing when viewModel is null.
                    viewModel?.saveMediaToGallery(videoUrl, message.chatId, true)
                }
            },
            leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
        )
        // Media info is only offered for group messages that have a server id
        if (isGroup && message.messageId != null) {
            DropdownMenuItem(
                text = { Text("Media info") },
                onClick = remember {
                    {
                        showVideoMenu.value = false
                        showVideoMediaInfo.value = true
                    }
                },
                leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
            )
        }
    }
}

package com.pellavio.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Sendet einen eigenen Sticker (seine Server-URL) in den Chat [chatId]; Gruppe oder Einzelchat. */
fun MainViewModel.sendStickerMessage(chatId: String, stickerUrl: String) {
    viewModelScope.launch { SendStickerMessageBlock(this@sendStickerMessage, chatId, stickerUrl).run() }
}

/** Löscht einen eigenen Sticker auf dem Server und aus der Liste. */
fun MainViewModel.removeSticker(stickerId: String) {
    viewModelScope.launch { deleteSticker(stickerId) }
}

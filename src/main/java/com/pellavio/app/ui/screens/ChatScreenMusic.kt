/*
 * Registers a chat's music URLs with the view model, then prefetches their metadata.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

internal fun setChatMusicUrls(viewModel: MainViewModel, allChatMusicUrls: List<String>, chatId: String) {
    viewModel.setMusicChatUrls(allChatMusicUrls, chatId)
    viewModel.prefetchMusicMetadata(allChatMusicUrls)
}

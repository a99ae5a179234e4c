/*
 * Adapts a chat id into a Boolean callback that starts a video call for true and a voice call for
 * false.
 */
package com.pellavio.app.ui.screens

import com.pellavio.app.ui.MainViewModel

class CallStarter(
    private val viewModel: MainViewModel,
    private val chatId: String
) : (Boolean) -> Unit {
    override fun invoke(isVideo: Boolean) {
        if (isVideo) viewModel.startVideoCall(chatId) else viewModel.startVoiceCall(chatId)
    }
}

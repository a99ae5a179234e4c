package com.pellavio.app.ui

/** Stores whether a sound plays when a chat message is sent. */
internal suspend fun setChatSoundSend(vm: MainViewModel, enabled: Boolean) {
    // Only the stored preference changes; no other state is updated here.
    vm.prefsRepository.setChatSoundSend(enabled)
}

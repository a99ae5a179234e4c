/*
 * Toggles playback. If the URL is the current track, it pauses and releases audio focus, or
 * requests focus and resumes. Any other URL starts through playMusicInternally.
 */
package com.pellavio.app.ui

fun MainViewModel.runToggleMusicPlayback(chatMusicUrls: List<String>, musicUrl: String) {
    setMusicChatUrls(chatMusicUrls)
    val player = getOrCreateMusicPlayer()
    if (_currentMusicUrl.value == musicUrl) {
        if (player.isPlaying) {
            player.pause()
            abandonMusicAudioFocus()
        } else {
            requestMusicAudioFocus()
            player.play()
        }
    } else {
        playMusicInternally(musicUrl, player)
    }
}

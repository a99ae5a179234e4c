/*
 * Delegates loading listen-together tracks for a chat to fetchAndApplyListenTogetherTracks.
 */
package com.pellavio.app.ui

suspend fun MainViewModel.loadListenTogetherTracksBody(chatId: String) { fetchAndApplyListenTogetherTracks(chatId) }
